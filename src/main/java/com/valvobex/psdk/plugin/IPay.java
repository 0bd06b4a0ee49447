/*
 * Pay plugin contract: pay() starts a purchase for a role, and isSupportMethod() answers
 * capability queries.
 */
package com.valvobex.psdk.plugin;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;

/**
 * Pay plugin (type 2).
 */
public interface IPay {

    void pay(RoleInfo roleInfo, Payment payment);

    boolean isSupportMethod(String method);
}
