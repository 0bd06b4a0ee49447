/*
 * Abstract base for account plugins in which login only records the callback and the other IUser
 * calls do nothing. A subclass that overrides login without calling super leaves loginCallBack
 * unset.
 */
package com.valvobex.psdk.adapter;

import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;

/**
 * Base for account plugins: keeps the login callback, the other calls do nothing unless
 * overridden.
 */
public abstract class UserAdapter implements IUser {

    /**
     * Null until login is called; each later login replaces it, so only the latest caller is kept.
     */
    protected LoginCallBack loginCallBack;

    @Override
    public void login(LoginCallBack callBack) {
        // Only stores the callback; nothing is started here.
        this.loginCallBack = callBack;
    }

    @Override
    public void switchLogin() {
    }

    @Override
    public void showAccountCenter() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
    }

    @Override
    public void realNameRegister() {
    }

    @Override
    public void queryAntiAddiction() {
    }

    @Override
    public void showFloatIcon(boolean isShow) {
    }

    @Override
    public void exit() {
    }
}
