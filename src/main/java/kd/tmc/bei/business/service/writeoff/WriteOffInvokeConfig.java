/*
 * Describes how a write-off call is invoked. The invoke type is kept directly. cloud, app,
 * serviceName and methodName hold property keys, and the matching *Value getters resolve them
 * against dataConfig to get the actual cloud, app number, service and method. A config is set up
 * first through the constructor, then given a data object, then read.
 */
package kd.tmc.bei.business.service.writeoff;

import kd.bos.dataentity.entity.DynamicObject;

public class WriteOffInvokeConfig {

    //调用方式
    private String invokeType;

    //所属云
    private String cloud;

    //所属应用
    private String app;

    //服务名
    private String serviceName;

    //方法名
    private String methodName;

    /**
     * Every *Value getter reads from this object, so it must be set before any of them is called;
     * otherwise they fail with a NullPointerException.
     */
    private DynamicObject dataConfig;

    public WriteOffInvokeConfig(){
    }

    public WriteOffInvokeConfig(String invokeType,String cloud ,String app , String serviceName, String methodName){
        this.invokeType = invokeType;
        this.cloud = cloud;
        this.app = app;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getCloudValue(){
        return dataConfig.getString(this.cloud);
    }

    public String getAppValue(){
        // Here the key names a reference property, and the result is the number of the referenced
        // object. It fails if that reference is unset.
        return dataConfig.getDynamicObject(this.app).getString("number");
    }

    public String getServiceNameValue(){
        return dataConfig.getString(this.serviceName);
    }

    public String getMethodNameValue(){
        return dataConfig.getString(this.methodName);
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public DynamicObject getDataConfig() {
        return dataConfig;
    }

    public void setDataConfig(DynamicObject dataConfig) {
        this.dataConfig = dataConfig;
    }

    public WriteOffInvokeConfig copy(){
        // Copies only the keys; dataConfig is left null, so the copy needs setDataConfig before
        // its *Value getters are used.
        return new WriteOffInvokeConfig(this.invokeType, this.cloud, this.app, this.serviceName, this.methodName);
    }
}
