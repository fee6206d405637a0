/*
 * Dispatches Cordova JS calls by reflection to methods of the concrete subclass that share the
 * action's name. execute turns the arguments into raw strings and then asks pickMatchingMethod for
 * a candidate. A candidate qualifies when it has the MiscJsAPI annotation, returns PluginResult
 * and takes exactly that many parameters, and each string must convert to its parameter type. The
 * first candidate that passes is invoked, and its result goes to the callback. A rejected
 * candidate is logged to failLogger and the next is tried. Any overall failure is printed, and
 * execute then returns false.
 */
package com.midavel.android.plugin;

import com.midavel.android.JsonUtils;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;

import flexjson.JSONDeserializer;
import flexjson.factories.BooleanAsStringObjectFactory;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BitrixMiscCordovaPlugin extends CordovaPlugin {
	/**
	 * Compared with != below, so a method qualifies only when its declared return type is exactly
	 * PluginResult and not a subtype.
	 */
	private final static Class PLUGIN_METHOD_RETURN_TYPE = PluginResult.class;

	private final static JSONDeserializer jsonDeserializer = new JSONDeserializer();
	
	static {
		// Registers a factory so that Boolean parameters are built from the strings "yes" and
		// "no".
		jsonDeserializer.use(Boolean.class, new BooleanAsStringObjectFactory("yes", "no"));
	}

	protected final Logger logger = new Logger(getClass().getSimpleName());

	/**
	 * Captured once per instance. It holds only the methods declared directly on the runtime
	 * class, so methods inherited from an intermediate superclass are not candidates.
	 */
	private final Method[] methods = getClass().getDeclaredMethods();

	@Override
	public boolean execute(final String methodName, final JSONArray jsonArgs
			, CallbackContext callbackContext) throws JSONException {
		// Stays false on any failure, which tells Cordova the action was not handled.
		boolean ok = false;

		try {
			// From here on, arguments are raw strings; their types are decided per candidate in
			// pickMatchingMethod.
			String[] rawArgs = JsonUtils.stringify(jsonArgs);
			MethodMatch match = pickMatchingMethod(methodName, rawArgs);
			String argTypes = StringUtils.join(Fn.map(match.argumentTypes, Fn.ToString), ", ");
			logger.log("invoking %s(%s)", methodName, argTypes);
			// Exceptions thrown inside the target method arrive wrapped in
			// InvocationTargetException and are caught below.
			PluginResult result = (PluginResult) match.method.invoke(this, match.arguments);

			// A null result would send nothing back to JS, so it is treated as a failure.
			if(result == null)
				throw new NullPointerException("result is null");
			callbackContext.sendPluginResult(result);
			ok = true;
		} catch(Exception e) {
			e.printStackTrace();
		}

		return ok;
	}

	private MethodMatch pickMatchingMethod(String methodName, String[] rawArgs)
			throws MethodMatchException {
		// Overloads share a name, so several candidates can survive this filter. The order of
		// getDeclaredMethods is unspecified, so when more than one overload fits, which one wins
		// is not fixed.
		Method[] candidates = Fn.filter(methods, new Fn.Unary<Boolean, Method>() {
			@Override
			public Boolean apply(Method m) {
				return m.getName().equals(methodName);
			}
		});

		if(candidates.length == 0)
			throw new MethodMatchException("JS method '%s' has no method associated with it", methodName);

		for (Method method : candidates) {
			try{
				MiscJsAPI annotation = method.getAnnotation(MiscJsAPI.class);
				
				// A method without MiscJsAPI is rejected even when its name matches.
				if (annotation == null) {
					throw new MethodPickException("method '%s' has no MiscJsAPI annotation", methodName);
				}

				logger.log("-----");

				// When logArguments is false, the raw arguments stay out of the log. Otherwise the
				// log reads, for example, trying send( with arguments: 'a, b').
				String argsMsg = annotation.logArguments()
						? String.format(" with arguments: '%s'", StringUtils.join(rawArgs, ", "))
						: ", arguments logging is forbidden for this method";
				logger.log("trying %s(%s)", methodName, argsMsg);

                Class actionMethodReturnType = method.getReturnType();

                if (actionMethodReturnType != PLUGIN_METHOD_RETURN_TYPE) {
                    throw new MethodPickException("method '%s' return type is '%s' rather than '%s'",
                            methodName, actionMethodReturnType.getSimpleName(), PLUGIN_METHOD_RETURN_TYPE.getSimpleName());
                }

				Class[] types = method.getParameterTypes();
				// There are no defaults or varargs: two JS arguments against a three-parameter
				// method reject that candidate.
				if (rawArgs.length != types.length) {
					throw new MethodPickException("method '%s' requires %s arguments, but %s given",
							methodName, types.length, rawArgs.length);
				}

				Object[] args = new Object[types.length];
				for (int index = 0; index < types.length; ++index) {
					Class type = types[index];
					final String rawArg = rawArgs[index];
					
					Object arg;

					try {
						// JSON object and array parameters are parsed directly from the raw text.
						// Every other type goes through flexjson with the target class.
						if (type == JSONObject.class) {
							arg = new JSONObject(rawArg);
						} else if (type == JSONArray.class) {
							arg = new JSONArray(rawArg);
						} else {
							String rawArgToParse = rawArg;

              if (type == String.class) {
                // Quotes the raw text as a JSON string literal so the JSON deserializer reads it
                // back unchanged; for example, hello becomes "hello".
                rawArgToParse = JSONObject.quote(rawArg);
              }

              arg = jsonDeserializer.deserialize(rawArgToParse, type);
            }
					} catch (Exception e) {
						// Any conversion error rejects only this candidate, so the loop moves on
						// to the next one.
						throw new MethodPickException(e);
					}

					args[index] = arg;
				}

				return new MethodMatch(method, args, types);
			} catch (MethodPickException e) {
				failLogger.log("%s", e.toString());
			}
		}

		// Reached only when every candidate was rejected. execute catches this and returns false.
		throw new MethodMatchException("no matching method found for JS method '%s'", methodName);
	}

	/**
	 * Although declared here, it is initialized with the other instance fields at construction,
	 * before any execute call.
	 */
	protected final Logger failLogger = new Logger(String.format("%s/error", getClass().getSimpleName()));

	/**
	 * Carries the chosen method with its converted arguments. The types are used only for the
	 * invocation log line.
	 */
	private class MethodMatch {
		final public Method method;
		final public Object[] arguments;
		final public Class[] argumentTypes;

		public MethodMatch(Method m, Object[] args, Class[] types) {
			method = m;
			arguments = args;
			argumentTypes = types;
		}
	}

	private class MethodMatchException extends Exception {

		public MethodMatchException(String text, Object... args) {
			super(String.format(text, args));
		}
	}

	/**
	 * Rejects a single candidate and is caught inside the loop, so the search goes on;
	 * MethodMatchException ends the whole search.
	 */
	private class MethodPickException extends Exception {

		public MethodPickException(String text, Object... args) {
			super(String.format(text, args));
		}

		public MethodPickException(Throwable e) {
			super(e);
		}
	}
}
