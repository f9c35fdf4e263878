/*
 * Implements the login-module administration operations on top of a Karaf BackingEngine, which it
 * reaches through the realm that owns this module. Every public operation calls init first. init
 * looks up the engine on each call until a lookup succeeds, then caches it in a field, and the
 * operation throws UnsupportedOperationException while the engine is still null. Profiles are
 * encoded as roles with the PROFILE_ prefix: associateProfile swaps that role,
 * getAssociatedProfile strips the prefix, and listRolesForUser hides such roles. List results are
 * built as Gson objects, and the List's toString turns them into a JSON array.
 */
package ru.alrevia.platform.core.management.jaas.impl;

import com.google.gson.JsonObject;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.NotCompliantMBeanException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.commons.lang3.StringUtils;
import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.jaas.JaasLoginModuleWithBackingEngineMBean;
import ru.alrevia.platform.core.management.jaas.JaasMBean;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;
import ru.alrevia.platform.runtime.security.jaas.JaasHelper;

/**
 * JaasLoginModuleWithBackingEngine MBean Impl
 */
@ObjectMBean(subQualifierName = "module")
@AlreviaRuntimeTyped(name = JaasMBean.TYPE_LOGINMODULE)
public class JaasLoginModuleWithBackingEngineMBeanImpl extends AbstractObjectMBean<JaasLoginModuleWithBackingEngineMBean> implements JaasLoginModuleWithBackingEngineMBean {

    protected AppConfigurationEntry entry = null;
    /**
     * Set by the first successful lookup. It stays null while the module has no live owning realm
     * or the lookup throws, so later calls try again.
     */
    protected BackingEngine engine = null;

    /**
     * Marks roles that encode a profile; for example, profile ADMIN is stored as the role
     * PROFILE_ADMIN.
     */
    private final String SYSTEM_ROLE_PREFIX = "PROFILE_";

    protected JaasLoginModuleWithBackingEngineMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        super(JaasLoginModuleWithBackingEngineMBean.class, alreviaRuntimeObject);
    }

    /**
     * Returns true once engine is bound; from then on it skips the relation walk entirely.
     */
    protected boolean init() {
        if (engine == null) {
            List<AlreviaRuntimeRelation> relations = this.alreviaRuntimeObject.getIncomingSubordRelations();
            // Without incoming subordinate relations the module has no owning realm to ask for an
            // engine.
            if (relations == null) {
                return false;
            }
            // Keeps only owners that are not ghosts and whose type is the realm type.
            relations = relations.stream().filter(rel -> !rel.getMain().isGhost()).filter(rel -> JaasMBean.TYPE_REALM.equals(rel.getMain().getType())).collect(Collectors.toList());
            if (relations.isEmpty()) {
                return false;
            }
            // If several realms qualify, the first one in relation order supplies the realm id.
            String realmName = relations.get(0).getMain().getId();
            try {
                // The lookup is keyed by realm id and this module's id. An exception is swallowed,
                // so the method reports false instead of propagating it.
                engine = JaasHelper.getInstance().getBackingEngine(realmName, alreviaRuntimeObject.getId());
            } catch (Exception ex) {
                // engine stays unbound
            }
        }
        return engine != null;
    }

    @Override
    public boolean isBackingEngineDriven() {
        return true;
    }

    // user

    @Override
    public void addUser(String user, String password) {
        // Repeated in each operation: bind the engine or fail before touching it, because engine
        // is null until init succeeds.
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.addUser(user, password);
    }

    @Override
    public void deleteUser(String user) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.deleteUser(user);
    }

    @Override
    public String listUsers() {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        // Each principal becomes an object with only a name field; for example, users u1 and u2
        // give [{"name":"u1"}, {"name":"u2"}].
        return engine.listUsers().stream().map(p -> getJsonObjectFromPrincipal(p)).collect(Collectors.toList()).toString();
    }


    // group

    @Override
    public String listGroupsForUser(String user) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        // The principal returned by lookupUser is passed as-is to listGroups, so what an unknown
        // user yields depends on the engine.
        return engine.listGroups(engine.lookupUser(user)).stream().map(groupPrincipal -> getJsonObjectFromPrincipal(groupPrincipal)).collect(Collectors.toList()).toString();
    }

    /**
     * @return returns the list of all the groups.
     */
    @Override
    public String listGroups() {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        List<JsonObject> groups = new ArrayList<>();
        // The argument-less listGroups gives a map from group principal to roles, and each entry
        // becomes one object with name and roles fields.
        engine.listGroups().forEach((groupPrincipal, roles) -> {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", groupPrincipal.getName());
            jsonObject.addProperty("roles", roles);
            groups.add(jsonObject);
        });
        return groups.toString();
    }

    @Override
    public void addGroup(String user, String group) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.addGroup(user, group);
    }

    @Override
    public void createGroup(String group) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.createGroup(group);
    }

    @Override
    public void deleteGroup(String user, String group) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.deleteGroup(user, group);
    }

    @Override
    public String getAssociatedProfile(String user) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        // findAny takes one matching role if the user holds several prefixed ones. With no match
        // the result is an empty string; for example, role PROFILE_ADMIN yields ADMIN.
        RolePrincipal role = engine.listRoles(engine.lookupUser(user)).stream().filter(rolePrincipal -> rolePrincipal.getName().startsWith(SYSTEM_ROLE_PREFIX)).findAny().orElse(null);
        return role != null ? role.getName().substring(SYSTEM_ROLE_PREFIX.length()) : "";
    }

    @Override
    public void associateProfile(String user, String profileName) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        // The current profile role is looked up with the same filter as getAssociatedProfile, so
        // the old role is deleted before the new one is added.
        RolePrincipal role = engine.listRoles(engine.lookupUser(user)).stream().filter(rolePrincipal -> rolePrincipal.getName().startsWith(SYSTEM_ROLE_PREFIX)).findAny().orElse(null);
        if (role != null)
            engine.deleteRole(user, role.getName());
        // StringUtils.isNotEmpty treats null and "" alike, so either value only clears the
        // profile.
        if (StringUtils.isNotEmpty(profileName))
            engine.addRole(user, SYSTEM_ROLE_PREFIX.concat(profileName));
    }


    // role

    @Override
    public String listRolesForUser(String user) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        // Profile roles are filtered out here; they are read through getAssociatedProfile instead.
        return engine.listRoles(engine.lookupUser(user)).stream().filter(role -> !role.getName().startsWith(SYSTEM_ROLE_PREFIX)).map(role -> getJsonObjectFromPrincipal(role)).collect(Collectors.toList()).toString();
    }

    @Override
    public String listRolesForGroup(String groupName) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        // Builds a GroupPrincipal from the bare name instead of looking the group up, and leaves
        // profile-prefixed roles in the result.
        return engine.listRoles(new GroupPrincipal(groupName)).stream().map(role -> getJsonObjectFromPrincipal(role)).collect(Collectors.toList()).toString();
    }

    @Override
    public void addRole(String user, String role) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.addRole(user, role);
    }

    @Override
    public void deleteRole(String user, String role) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.deleteRole(user, role);
    }

    @Override
    public void addGroupRole(String group, String role) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.addGroupRole(group, role);
    }

    @Override
    public void deleteGroupRole(String group, String role) {
        if (!init()) throw new UnsupportedOperationException("Backing engine not bound");
        engine.deleteGroupRole(group, role);
    }


    /**
     * Shared by every list operation except listGroups, which builds its own objects with an extra
     * roles field.
     */
    private JsonObject getJsonObjectFromPrincipal(Principal principal) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", principal.getName());
        return jsonObject;
    }
}
