// Stand-in for the framework's log module: one application log line per operation.
package com.af.v4.system.common.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogResolveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogResolveService.class);

    public void resolveLog(String className, String methodName, String businessType, String title, String operatorType,
                           String operParams, long costTime, Throwable e) {
        LOGGER.info("{}.{} {} {} {} {} {}ms {}", className, methodName, businessType, title,
                operatorType, operParams, costTime, e == null ? "-" : e.getMessage());
    }
}
