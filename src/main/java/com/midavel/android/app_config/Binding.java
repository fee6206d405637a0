/*
 * Ties one configuration id to a target location and carries the rule strings that AppConfigIo
 * uses to choose its Parameter; once a parameter is chosen, applyParameter turns it into a value
 * through an adapter and writes it.
 */
package com.midavel.android.app_config;

import com.midavel.android.app_config.parameter_adapters.ParameterIoAdapter;

public class Binding {
    public final String id;
    public final Class valueClass;
    public final String deprecatedBy;
    public final String deprecationGroup;
    public final String discardInPresenseOf;
    public final String fallbackParameter;
    public final boolean enableDefaultValue;
    public final Reference reference;
    private Parameter parameter = null;

    public Binding(
        String id,
        Class valueClass,
        String deprecatedBy,
        String deprecationGroup,
        String discardInPresenseOf,
        String fallbackParameter,
        boolean enableDefaultValue,
        Reference reference
    ) {
        this.id = id;
        this.valueClass = valueClass;
        this.deprecatedBy = deprecatedBy;
        this.deprecationGroup = deprecationGroup;
        this.discardInPresenseOf = discardInPresenseOf;
        this.fallbackParameter = fallbackParameter;
        this.enableDefaultValue = enableDefaultValue;
        this.reference = reference;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Parameter getParameter() {
        return parameter;
    }

    /**
     * Read failures, including OutOfMemoryError, are printed and treated as no value, and the
     * adapter default then replaces it only when enableDefaultValue is set.
     */
    public void applyParameter(ParameterIoAdapter parameterIoAdapter) {
        Object value = null;

        if (parameter != null) {
            try {
                value = parameterIoAdapter.read(parameter, valueClass);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (value == null && enableDefaultValue) {
            value = parameterIoAdapter.defaultValue();
        }

        // Written even when null, so a binding with neither a value nor a default clears its
        // target.
        reference.write(value);
    }

    /**
     * Target of a binding, such as a field through FieldReference or one dictionary entry through
     * DictionaryKeyReference.
     */
    public interface Reference {
        void write(Object value);
        Object read();
    }

}
