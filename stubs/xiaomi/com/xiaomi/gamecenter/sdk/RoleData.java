// Stand-in for the Xiaomi game SDK's role data holder.
package com.xiaomi.gamecenter.sdk;

/**
 * Plain holder of role strings: each setter stores its value unchanged for the matching getter.
 */
public class RoleData {
    private String level, roleId, roleName, serverId, serverName, zoneId, zoneName;

    public void setLevel(String level) { this.level = level; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setZoneId(String zoneId) { this.zoneId = zoneId; }
    public void setZoneName(String zoneName) { this.zoneName = zoneName; }

    public String getLevel() { return level; }
    public String getRoleId() { return roleId; }
    public String getRoleName() { return roleName; }
    public String getServerId() { return serverId; }
    public String getServerName() { return serverName; }
    public String getZoneId() { return zoneId; }
    public String getZoneName() { return zoneName; }
}
