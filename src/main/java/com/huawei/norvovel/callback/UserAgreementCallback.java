package com.huawei.norvovel.callback;

/**
 * 用户协议回调
 *
 */
public interface UserAgreementCallback {
    /**
     * 同意按钮点击回调
     */
    void onAgreementAgree();

    /**
     * 拒绝按钮点击回调
     */
    void onAgreementReject();

    /**
     * 服务条款点击回调
     */
    void onClickServiceTerm();

    /**
     * 隐私声明点击回调
     */
    void onClickPrivacy();
}
