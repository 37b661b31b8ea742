// Stand-in for the framework's logic engine: logic NAME is the Spring expression in setting logic.NAME.
package com.af.v4.system.common.core.proxy.logic;

import com.af.v4.system.common.core.exception.LogicException;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Component
public class ExpressionLogicServiceProxy implements ILogicServiceProxy {

    private final SpelExpressionParser parser = new SpelExpressionParser();
    private final Environment environment;

    public ExpressionLogicServiceProxy(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object run(String logicName, JSONObject params) {
        final String source = environment.getProperty("logic." + logicName);
        if (source == null) {
            throw new LogicException("logic not found: " + logicName, "at " + logicName);
        }
        final StandardEvaluationContext context = new StandardEvaluationContext();
        params.toMap().forEach(context::setVariable);
        return parser.parseExpression(source).getValue(context);
    }
}
