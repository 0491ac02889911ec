/*
 * Member roles. MemberInfo parses them by name and uses NONE as its default.
 */
package chats;

public enum Role {
    OWNER, ADMIN, MEMBER, NONE
}
