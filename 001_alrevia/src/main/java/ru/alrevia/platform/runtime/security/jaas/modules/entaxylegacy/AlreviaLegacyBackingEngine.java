/*
 * Exposes basic-auth accounts to Karaf JAAS as users and roles through BasicAuthService, which it
 * reaches on each call via the ServiceHolder singleton. Each login becomes a UserPrincipal, and
 * roles map onto the account's system UUID, which addRole and deleteRole set and clear. Groups are
 * not supported: the group methods return empty results or do nothing. While ServiceHolder has no
 * instance, the user and role methods fall back to empty lists, null or no action.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.entaxylegacy;

import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.system.auth.basic.jpa.api.BasicAuthService;
import ru.alrevia.esb.system.auth.basic.jpa.api.entity.BasicAuthAccount;
import ru.alrevia.esb.system.auth.basic.jpa.api.exception.BadPasswordException;
import ru.alrevia.platform.base.support.CommonUtils;

public class AlreviaLegacyBackingEngine implements BackingEngine {
    private static final Logger log = LoggerFactory.getLogger(AlreviaLegacyBackingEngine.class);
    
    /**
     * Shared by every realm, because the factory returns this same object from each build.
     */
    public static AlreviaLegacyBackingEngine INSTANCE = new AlreviaLegacyBackingEngine();
    public static final String SYSTEM_ROLE_PREFIX = "PROFILE_";

    @Override
    public void addUser(String username, String password) {
        // With no active holder, BasicAuthService is unavailable, so the user is not added and the
        // caller is not told.
        if (ServiceHolder.getInstance() == null) return;
        try {
            ServiceHolder.getInstance().getBasicAuthService().saveCommon(username, password, null, "admin", "admin");
        } catch (NoSuchAlgorithmException | BadPasswordException e) {
            // Save failures are logged and swallowed, so addUser returns normally even when no
            // account was created.
            log.error("Error adding user: ["+username+"]", e);
        }
    }

    @Override
    public void deleteUser(String username) {
        if (ServiceHolder.getInstance() == null) return;
        ServiceHolder.getInstance().getBasicAuthService().remove(username);
    }

    @Override
    public List<UserPrincipal> listUsers() {
        if (ServiceHolder.getInstance() == null) return new ArrayList<UserPrincipal>();
        return ServiceHolder.getInstance()
                .getBasicAuthService()
                .list()
                .stream()
                .map(acc -> new UserPrincipal(acc.getLogin()))
                .collect(Collectors.toList());
    }

    @Override
    public UserPrincipal lookupUser(String username) {
        if (ServiceHolder.getInstance() == null) return null;
        // An unknown login yields null rather than an exception.
        Optional<BasicAuthAccount> opt = getBasicAuthService().get(username);
        if (opt.isPresent()) {
            return new UserPrincipal(opt.get().getLogin());
        } else {
            return null;
        }
    }

    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal user) {
        return Collections.emptyList();
    }

    @Override
    public Map<GroupPrincipal, String> listGroups() {
        return Collections.emptyMap();
    }

    @Override
    public void addGroup(String username, String group) {
    }

    @Override
    public void createGroup(String group) {
    }

    @Override
    public void deleteGroup(String username, String group) {
    }

    @Override
    public List<RolePrincipal> listRoles(Principal principal) {
        if (ServiceHolder.getInstance() == null) return Collections.emptyList();
        if (principal instanceof UserPrincipal) {
            Optional<BasicAuthAccount> opt = getBasicAuthService().get(principal.getName());
            if (opt.isPresent()) {
                // the account's system UUID is exposed as a single prefixed role
                String systemUuid = opt.get().getSystemUUID();
                // Example: system UUID 42 yields PROFILE_42. A UUID that fails
                // CommonUtils.isValid, a principal that is not a UserPrincipal, or an unknown
                // login each gives an empty list.
                if (CommonUtils.isValid(systemUuid)) {
                    return Collections.singletonList(new RolePrincipal(SYSTEM_ROLE_PREFIX+systemUuid));
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public void addRole(String username, String role) {
        if (ServiceHolder.getInstance() == null) return;
        if (!CommonUtils.isValid(role)) return;
        // Roles without the prefix are dropped silently, since only the system UUID is stored per
        // account.
        if (!role.startsWith(SYSTEM_ROLE_PREFIX)) return;
        // Example: role PROFILE_42 stores 42 and replaces any UUID the account had, so an account
        // holds at most one such role.
        String systemUuid = role.substring(SYSTEM_ROLE_PREFIX.length());
        Optional<BasicAuthAccount> opt = getBasicAuthService().get(username);
        if (opt.isEmpty()) return;
        opt.get().setSystemUUID(systemUuid);
        getBasicAuthService().save(opt.get(), true);
    }

    @Override
    public void deleteRole(String username, String role) {
        if (ServiceHolder.getInstance() == null) return;
        if (!CommonUtils.isValid(role)) return;
        if (!role.startsWith(SYSTEM_ROLE_PREFIX)) return;
        Optional<BasicAuthAccount> opt = getBasicAuthService().get(username);
        if (opt.isEmpty()) return;
        // Any prefixed role clears the UUID; the text after the prefix is not compared with the
        // stored value.
        opt.get().setSystemUUID(null);
        getBasicAuthService().save(opt.get(), true);
    }

    @Override
    public void addGroupRole(String group, String role) {
    }

    @Override
    public void deleteGroupRole(String group, String role) {
    }

    /**
     * Assumes ServiceHolder has an instance; each caller checks for null first.
     */
    protected BasicAuthService getBasicAuthService() {
        return ServiceHolder.getInstance().getBasicAuthService();
    }
}
