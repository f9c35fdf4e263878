/*
 * Extends the login-module bean with user, group, profile and role administration, which the
 * implementation passes to a backing engine it binds on first use. The listing operations return a
 * JSON array rendered as one string, not structured JMX data, so clients must parse the text. The
 * implementation throws UnsupportedOperationException from every operation while no engine can be
 * bound. A profile is not a separate entity: it is stored as a user role carrying the PROFILE_
 * prefix.
 */
package ru.alrevia.platform.core.management.jaas;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

/**
 * JaasLoginModuleWithBackingEngine MBean Interface
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface JaasLoginModuleWithBackingEngineMBean extends JaasLoginModuleMBean {

    // user

    @Operation(desc = "Create a new user")
    void addUser(@Parameter(name = "username", desc = "Username") String user,
                         @Parameter(name = "password", desc = "Password") String password);

    /**
     * Passes the user name to the engine unchanged.
     */
    @Operation(desc = "Delete user")
    void deleteUser(@Parameter(name = "username", desc = "Username") String user);

    /**
     * Each array element is an object with a single name field per user.
     */
    @Operation(desc = "List all users")
    String listUsers();


    // group

    @Operation(desc = "List groups that a user is member of")
    String listGroupsForUser(@Parameter(name = "username", desc = "Username") String user);

    /**
     * Each element holds the group name plus the roles value the engine reports for that group.
     */
    @Operation(desc = "List all groups")
    String listGroups();

    /**
     * Although it is named addGroup, it takes a user and a group and puts the user into that
     * group; createGroup makes a group on its own.
     */
    @Operation(desc = "Add a user into a given group")
    void addGroup(@Parameter(name = "username", desc = "Username") String user,
                          @Parameter(name = "group", desc = "Group") String group);

    /**
     * Takes only the group name, so the group starts without any user added through this bean.
     */
    @Operation(desc = "Create a group")
    void createGroup(@Parameter(name = "group", desc = "Group") String group);

    /**
     * Counterpart of addGroup with the same argument order, user first and group second.
     */
    @Operation(desc = "Remove a group from a user")
    void deleteGroup(@Parameter(name = "username", desc = "Username") String user,
                             @Parameter(name = "group", desc = "Group") String group);


    // profile

    @Operation(desc = "Get profile associated with user")
    String getAssociatedProfile(@Parameter(name = "username", desc = "Username") String user);

    /**
     * Replaces one existing PROFILE_ role with PROFILE_ plus the new name; an empty or null name
     * only clears the existing profile.
     */
    @Operation(desc = "Associate profile with a user")
    void associateProfile(@Parameter(name = "username", desc = "Username") String user,
                          @Parameter(name = "profileName", desc = "Profile Name") String profileName);


    // role

    @Operation(desc = "List roles for a user")
    String listRolesForUser(@Parameter(name = "username", desc = "Username") String user);

    /**
     * Profile-prefixed roles are not filtered here, unlike listRolesForUser, which hides them.
     */
    @Operation(desc = "List roles for a group")
    String listRolesForGroup(@Parameter(name = "groupName", desc = "Group Name") String groupName);

    /**
     * The role name is stored as given, so passing a PROFILE_ name here sets a profile behind
     * associateProfile's back.
     */
    @Operation(desc = "Add a role to the user")
    void addRole(@Parameter(name = "username", desc = "Username") String user,
                         @Parameter(name = "role", desc = "Role") String role);

    @Operation(desc = "Remove a role from a user")
    void deleteRole(@Parameter(name = "username", desc = "Username") String user,
                            @Parameter(name = "role", desc = "Role") String role);

    /**
     * Takes group first and role second, which is the reverse of the user-first order used by
     * addRole.
     */
    @Operation(desc = "Add a role in a group")
    void addGroupRole(@Parameter(name = "group", desc = "Group") String group,
                              @Parameter(name = "role", desc = "Role") String role);

    @Operation(desc = "Remove a role from a group")
    void deleteGroupRole(@Parameter(name = "group", desc = "Group") String group,
                                 @Parameter(name = "role", desc = "Role") String role);
}
