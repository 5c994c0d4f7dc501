/*
 * Builds the signing input and the SDK payment object from an OrderBean. getSignature() gathers
 * the order and role fields plus Config.APP_ID into a map and signs it with Config.APP_KEY.
 * createPayInfo() copies the order fields, including a signature the bean already holds, into the
 * VivoPayInfo that VivoUtils.pay() hands to the SDK.
 */
package com.vivo;

import com.vivo.bean.OrderBean;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.util.VivoSignUtils;

import java.util.HashMap;

public class VivoSign {
    /**
     * 获取签名
     */
    public static String getSignature(OrderBean orderBean) {
        // The keys are the parameter names the signer receives; orderBean.getRoleInfoBean() must
        // be non-null, since seven entries are read from it.
        HashMap<String, String> payParamsMap = new HashMap<>();
        payParamsMap.put("appId", Config.APP_ID);
        payParamsMap.put("cpOrderNumber", orderBean.getCpOrderNumber());
        payParamsMap.put("extInfo", orderBean.getExtInfo());
        payParamsMap.put("notifyUrl", orderBean.getNotifyUrl());
        payParamsMap.put("orderAmount", orderBean.getOrderAmount());
        payParamsMap.put("productDesc", orderBean.getProductDesc());
        payParamsMap.put("productName", orderBean.getProductName());
        payParamsMap.put("balance", orderBean.getRoleInfoBean().getBalance());
        payParamsMap.put("vip", orderBean.getRoleInfoBean().getVip());
        payParamsMap.put("level", orderBean.getRoleInfoBean().getLevel());
        payParamsMap.put("party", orderBean.getRoleInfoBean().getParty());
        payParamsMap.put("roleId", orderBean.getRoleInfoBean().getRoleId());
        payParamsMap.put("roleName", orderBean.getRoleInfoBean().getRoleName());
        payParamsMap.put("serverName", orderBean.getRoleInfoBean().getServerName());
        return VivoSignUtils.getVivoSign(payParamsMap, Config.APP_KEY);
    }
    public static VivoPayInfo createPayInfo(String openId,OrderBean orderBean) {
        // appId and the signature come from the bean itself, not from Config or getSignature(), so
        // whatever values the caller's JSON supplied are sent unchanged.
        VivoPayInfo vivoPayInfo = new VivoPayInfo.Builder()
                .setAppId(orderBean.getAppId())
                .setCpOrderNo(orderBean.getCpOrderNumber())
                .setExtInfo(orderBean.getExtInfo())
                .setNotifyUrl(orderBean.getNotifyUrl())
                .setOrderAmount(orderBean.getOrderAmount())
                .setProductDesc(orderBean.getProductDesc())
                .setProductName(orderBean.getProductName())
                .setVivoSignature(orderBean.getVivoSignature())
                .setExtUid(orderBean.getExtuid())
                .build();
        return vivoPayInfo;
    }
}
