/*
 * Plain bean for the game's role, set field by field and read back through getters, with no checks
 * or links between the fields. toString lists all nine fields, quoting the six strings and leaving
 * the three ints bare.
 */
package com.valvobex.psdk.bean;

/**
 * The game's role, as passed to submitExtraData and pay.
 */
public class RoleInfo {

    /**
     * An int type tag with no values defined in this class; its meaning is up to the callers.
     */
    private int dataType;
    /**
     * Ids are strings, so leading zeros or letters survive as given.
     */
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * roleLevel and vipLevel default to 0 when never set, so 0 cannot be told apart from unset.
     */
    private int roleLevel;
    private int vipLevel;
    /**
     * Kept as text rather than a number, so the amount's formatting passes through unchanged.
     */
    private String balance;
    private String partyName;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    @Override
    public String toString() {
        // A role with only roleLevel 5 set prints dataType=0, roleLevel=5, vipLevel=0 and every
        // string as 'null'.
        return "RoleInfo{dataType=" + dataType + ", serverId='" + serverId + "', serverName='" + serverName
                + "', roleId='" + roleId + "', roleName='" + roleName + "', roleLevel=" + roleLevel
                + ", vipLevel=" + vipLevel + ", balance='" + balance + "', partyName='" + partyName + "'}";
    }
}
