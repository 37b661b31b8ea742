// Stand-in for the framework's core module: runs a business logic by name.
package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

public interface ILogicServiceProxy {

    Object run(String logicName, JSONObject params);
}
