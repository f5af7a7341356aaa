package com.calvinex.guangzi.common.httpdns;

/**
 * HTTPDNS 降级接口，用于排除业务层异常不能进行降级HTTPDNS请求的域名
 */
public interface DegradationFilter {

    /*
     * 是否需要 HTTPDNS 降级的域名，true 表示需要降级，false 表示不需要降级
     */
    public boolean shouldDegradeHttpDNS(String host);
}
