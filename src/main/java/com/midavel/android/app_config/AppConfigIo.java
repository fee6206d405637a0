/*
 * Loads annotated configuration fields from layered sources and writes the chosen values into an
 * AppConfig object graph. load first walks the object by reflection to build one Binding per
 * annotated leaf field, creating nested objects as it goes. It then gathers Parameters from a
 * bundled base XML, a custom XML stream and a server JSON object, each tagged with a rising
 * priority. Dictionary fields are expanded into one binding per key found, and each binding is
 * matched to a parameter through deprecation, discard, own-id, fallback and default passes. Every
 * binding then writes its value through the adapter registered for its value class, an XML file is
 * optionally generated from the bindings, and observers are notified last.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.parameter_adapters.BitmapParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.BooleanParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.ColorParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.FloatParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.IntegerParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.ParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.StringParameterIoAdapter;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfigIo {
    /**
     * Top-level id segment: field bindings and server parameters start with it, and XML ids start
     * with the root element's tag, so that tag must be this value for ids to match.
     */
    public static final String ROOT_OBJECT_ID = "config";
    public static final String ID_OBJECT_NAME_DELIMITER = ".";
    private static final Logger LOGGER = new Logger(AppConfigIo.class.getSimpleName());
    /**
     * Priority ladder where a higher number wins: defaults (0) lose to the bundled base XML (1),
     * which loses to the custom XML (2), which loses to server JSON (3).
     */
    private static final int PARAMETER_PRIORITY_DEFAULT = 0;
    private static final int PARAMETER_PRIORITY_BASE = 1;
    private static final int PARAMETER_PRIORITY_CUSTOM = 2;
    private static final int PARAMETER_PRIORITY_SERVER = 3;
    /**
     * Output location on external storage for generated resources, written only when the
     * appConfigGenerateResources flag is set.
     */
    public static final File GENERATED_RESOURCE_DIRECTORY = new File(
            Environment.getExternalStorageDirectory(), "data/bitrixres/res/"
    );
    private static final File GENERATED_XML_DIRECTORY = new File(GENERATED_RESOURCE_DIRECTORY, "raw/");
    protected static final File GENERATED_XML_PATH = new File(GENERATED_XML_DIRECTORY, "app_config.xml");

    protected final Context context;
    /**
     * Maps each supported value class to its reader/writer; an annotated field whose value class
     * is a key here becomes a leaf binding, and any other annotated field is treated as a nested
     * object.
     */
    @SuppressWarnings("unchecked")
    private final ParameterIoAdapterMap parameterIoAdapters = new ParameterIoAdapterMap();

    /**
     * initParameterAdapters is called from here, so a subclass override runs before that
     * subclass's own field initializers.
     */
    @SuppressWarnings("unchecked")
    public AppConfigIo(Context context) {
        // Assigned before initParameterAdapters runs because the bitmap adapter is built from the
        // context.
        this.context = context;
        initParameterAdapters(parameterIoAdapters);
    }

    /**
     * Primitive and boxed forms share one adapter instance, so an int field and an Integer field
     * resolve to the same adapter.
     */
    @SuppressWarnings("unchecked")
    protected void initParameterAdapters(ParameterIoAdapterMap parameterAdapters) {
        // Clearing first lets the method be rerun on a filled map without leaving stale entries.
        parameterAdapters.clear();

        BooleanParameterIoAdapter booleanAdapter = new BooleanParameterIoAdapter();
        IntegerParameterIoAdapter integerAdapter = new IntegerParameterIoAdapter();
        FloatParameterIoAdapter floatAdapter = new FloatParameterIoAdapter();
        parameterAdapters.put(boolean.class, booleanAdapter);
        parameterAdapters.put(Boolean.class, booleanAdapter);
        parameterAdapters.put(int.class, integerAdapter);
        parameterAdapters.put(Integer.class, integerAdapter);
        parameterAdapters.put(float.class, floatAdapter);
        parameterAdapters.put(Float.class, floatAdapter);
        parameterAdapters.put(String.class, new StringParameterIoAdapter());
        parameterAdapters.put(Color.class, new ColorParameterIoAdapter());
        parameterAdapters.put(Bitmap.class, new BitmapParameterIoAdapter(context));
    }

    /**
     * The callback, when not null, receives a zero-based binding index just before each binding is
     * applied.
     */
    public void load(AppConfig appConfig, JSONObject json, Fn.VoidUnary<Integer> parameterApplyCallback) {
        // Also instantiates null nested objects and puts fresh dictionaries into dictionary
        // fields, so the graph is writable afterwards.
        Collection<Binding> bindings = traverseAndInitializeObject(appConfig, ROOT_OBJECT_ID);

        Document baseXml = XmlConfig.read(context.getResources().openRawResource(R.raw.base_app_config));
        Document customXml = XmlConfig.read(openCustomXmlConfig());

        // XML layers pass a null parent because the root element's own tag becomes the first id
        // segment.
        Collection<Parameter> baseParameters = parseXml(baseXml, null, PARAMETER_PRIORITY_BASE);
        Collection<Parameter> customParameters = parseXml(customXml, null, PARAMETER_PRIORITY_CUSTOM);
        // JSON starts under ROOT_OBJECT_ID because its top-level keys carry no root tag.
        Collection<Parameter> serverParameters = parseJson(json, ROOT_OBJECT_ID);

        // This flat merge keeps one parameter per id and is used only to discover dictionary keys;
        // the real selection below also applies deprecation, discard and fallback rules.
        Collection<Parameter> parametersForReplacement = mergeParametersUsingPriorityOnly(
                baseParameters,
                customParameters,
                serverParameters
        );
        // Must run before assignment so the new key bindings take part in every pass below.
        replaceDictionaryBindingsWithKeyBindings(bindings, parametersForReplacement);

        mergeAssignAndApplyParameters(
                bindings,
                parameterApplyCallback,
                baseParameters,
                customParameters,
                serverParameters
        );

        if (context.getResources().getBoolean(R.bool.appConfigGenerateResources)) {
            generateResources(bindings);
        }

        // Observers are notified only after all values are written and any resources generated.
        appConfig.notifyConfigurationObservers();
    }

    /**
     * Walks only the object's declared fields, so inherited fields are not visited. Example: a
     * field annotated "ui" holding an object with a Color field annotated "accent" yields the
     * binding id "config.ui.accent".
     */
    private Collection<Binding> traverseAndInitializeObject(Object object, String parentId) {
        LinkedList<Binding> bindings = new LinkedList<>();

        for (Field field : object.getClass().getDeclaredFields()) {
            AppConfig.Value annotation = field.getAnnotation(AppConfig.Value.class);

            // Fields without the annotation or with an empty name are neither bound nor descended
            // into.
            if (annotation == null || annotation.name().isEmpty())
                continue;

            Class<?> fieldClass = field.getType();
            String id = makeId(parentId, annotation.name());
            boolean isDictionary = field.getType().equals(AppConfig.Dictionary.class);

            Class valueClass;
            // void.class marks an unset valueClass; any other value given in the annotation
            // selects the adapter instead of the field's declared type.
            if (annotation.valueClass() != void.class)
                valueClass = annotation.valueClass();
            else
                valueClass = field.getType();

            // Dictionaries become bindings even without an adapter; they are replaced by per-key
            // bindings before assignment.
            if (parameterIoAdapters.containsKey(valueClass) || isDictionary) {
                Binding.Reference reference = new FieldReference(object, field);
                bindings.add(new Binding(
                        id,
                        valueClass,
                        annotation.deprecatedBy(),
                        annotation.deprecationGroup(),
                        annotation.discardInPresenseOf(),
                        annotation.fallback(),
                        annotation.enableDefaultValue(),
                        reference
                ));

                // Writes a fresh Dictionary over whatever the field held, so
                // replaceDictionaryBindingsWithKeyBindings can read it and attach key references
                // to it.
                if (isDictionary)
                    reference.write(new AppConfig.Dictionary());
            } else {
                try {
                    field.setAccessible(true);

                    // An existing nested instance is kept; a null one is replaced through the
                    // no-argument constructor, and if that fails the error is printed and the
                    // whole subtree gets no bindings.
                    Object value = field.get(object);
                    if (value == null) {
                        value = fieldClass.newInstance();
                    }
                    field.set(object, value);

                    bindings.addAll(traverseAndInitializeObject(value, id));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return bindings;
    }

    /**
     * Builds a priority-0 parameter from the adapter's default text, used as the last resort for
     * bindings that enable defaults.
     */
    private Parameter createDefaultParameter(String id, Class valueClass) {
        String value = parameterIoAdapters.get(valueClass).defaultParameterValue();
        return new Parameter(id, value, PARAMETER_PRIORITY_DEFAULT, false);
    }

    /**
     * Turns element nesting into dotted ids; only elements without child elements produce
     * parameters, and the top level (null parent) never does. Example:
     * <config><ui><accent>#f00</accent></ui></config> yields one parameter "config.ui.accent" with
     * text "#f00".
     */
    private Collection<Parameter> parseXml(Node element, String parentBindingId, int parameterPriority) {
        Collection<Parameter> parameters = new LinkedList<>();

        for (Element child: xmlGetNodeChildElements(element)) {
            String id = child.getTagName();
            if (parentBindingId != null) {
                id = makeId(parentBindingId, id);
            }

            // An element with child elements contributes only its descendants' parameters, so its
            // own text is ignored.
            Collection<Parameter> childValues = parseXml(child, id, parameterPriority);
            if (!childValues.isEmpty()) {
                parameters.addAll(childValues);
            } else if (parentBindingId != null) {
                parameters.add(new Parameter(id, child.getTextContent(), parameterPriority, false));
            }
        }

        return parameters;
    }

    /**
     * Nested JSON objects recurse with a longer id; any other value is read with getString and
     * becomes a server-priority parameter, and a key that fails both reads is printed and skipped.
     * Example: {"ui":{"accent":"#f00"}} under "config" gives "config.ui.accent".
     */
    @SuppressWarnings("unchecked")
    private Collection<Parameter> parseJson(JSONObject json, String parentBindingId) {
        Collection<Parameter> parameters = new LinkedList<>();

        Iterator<String> keyIterator = json.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String id = makeId(parentBindingId, key);
            try {
                JSONObject value = json.getJSONObject(key);
                parameters.addAll(parseJson(value, id));
            } catch (JSONException e) {
                try {
                    String value = json.getString(key);
                    parameters.add(new Parameter(
                            id,
                            value,
                            PARAMETER_PRIORITY_SERVER,
                            true
                    ));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return parameters;
    }

    /**
     * Keeps the highest-priority parameter per id across all lists; on equal priority the one seen
     * first stays, because replacement needs a strictly higher priority. The result follows
     * HashMap order, not input order.
     */
    @SafeVarargs
    private final Collection<Parameter> mergeParametersUsingPriorityOnly(
        Collection<Parameter>... parameterLists
    ) {
        Map<String, Parameter> mergedParameters = new HashMap<>();

        for (Collection<Parameter> parameters: parameterLists) {
            for (Parameter parameter: parameters) {
                Parameter mergedParameter = mergedParameters.get(parameter.id);

                if (mergedParameter == null || mergedParameter.priority < parameter.priority) {
                    mergedParameter = parameter;
                }

                mergedParameters.put(parameter.id, mergedParameter);
            }
        }

        return mergedParameters.values();
    }

    /**
     * Runs its passes in a fixed order: deprecation groups, discard rules, own-id lookup, fallback
     * ids, defaults, then applying values. Each later filling pass only touches bindings still
     * without a parameter, while the discard pass can clear one.
     */
    @SafeVarargs
    private final void mergeAssignAndApplyParameters(
            Collection<Binding> bindings,
            Fn.VoidUnary<Integer> parameterApplyCallback,
            Collection<Parameter>... parameterLists
    ) {
        // Выбираем более приоритетный параметр вне зависимости от того deprecated или нет.

        if (parameterLists.length == 0) {
            throw new RuntimeException("empty parameterLists");
        }

        List<Parameter> prioritizedParameters = new LinkedList<>();

        for (Collection<Parameter> parameters: parameterLists) {
            for (Parameter parameter: parameters) {
                prioritizedParameters.add(parameter);
            }
        }

        // Descending priority makes the first match for an id its strongest parameter;
        // Collections.sort is stable, so equal priorities keep their list order.
        Collections.sort(prioritizedParameters, new Comparator<Parameter>() {
            @Override
            public int compare(Parameter lhs, Parameter rhs) {
                int result;
                if (lhs.priority > rhs.priority) {
                    result = -1;
                } else if (lhs.priority < rhs.priority) {
                    result = 1;
                } else {
                    result = 0;
                }
                return result;
            }
        });

        // Groups the bindings that are deprecated by another existing binding. Bindings sharing a
        // non-empty deprecationGroup string join one group under a generated name, while an empty
        // string is never looked up, so each such binding gets a group of its own.
        Map<String, Collection<Binding>> deprecationGroups = new HashMap<>();
        Map<String, String> newDeprecationGroupNames = new HashMap<>();
        for (Binding binding: bindings) {
            // A deprecatedBy naming no existing binding leaves this binding out of every group, so
            // it is handled like an ordinary binding.
            if (!binding.deprecatedBy.isEmpty() && findBinding(bindings, binding.deprecatedBy) != null) {
                String deprecationGroupName = null;

                if (!binding.deprecationGroup.isEmpty()) {
                    deprecationGroupName = newDeprecationGroupNames.get(binding.deprecationGroup);
                }

                if (deprecationGroupName == null) {
                    deprecationGroupName = createUniqueDeprecationGroupName();
                    newDeprecationGroupNames.put(binding.deprecationGroup, deprecationGroupName);
                }

                Collection<Binding> deprecationGroup = deprecationGroups.get(deprecationGroupName);
                if (deprecationGroup == null) {
                    deprecationGroup = new LinkedList<>();
                    deprecationGroups.put(deprecationGroupName, deprecationGroup);
                }

                deprecationGroup.add(binding);
            }
        }

        // Links each deprecated binding to its replacement in both directions; a Guava BiMap
        // refuses a value already linked to another key, so each replacement may be named by only
        // one deprecated binding.
        BiMap<Binding, Binding> deprecatedBindingLinks = HashBiMap.create();
        Map<String, Integer> deprecationGroupMaxPriorities = new HashMap<>();

        for (Map.Entry<String, Collection<Binding>> deprecationGroupEntry: deprecationGroups.entrySet()) {
            String groupName = deprecationGroupEntry.getKey();
            Collection<Binding> deprecationGroup = deprecationGroupEntry.getValue();

            Map<Binding, Parameter> deprecatedParameters = new HashMap<>();
            Map<Binding, Parameter> newParameters = new HashMap<>();
            Collection<Binding> newBindings = new LinkedList<>();
            // A missing parameter counts as priority 0, so a side with nothing configured loses to
            // any side that has a value.
            int maxDeprecatedParameterPriority = PARAMETER_PRIORITY_DEFAULT;
            int maxNewParameterPriority = PARAMETER_PRIORITY_DEFAULT;

            for (Binding binding: deprecationGroup) {
                Binding newBinding = findBinding(bindings, binding.deprecatedBy);
                newBindings.add(newBinding);
                deprecatedBindingLinks.put(binding, newBinding);

                Parameter deprecatedParameter = findParameter(prioritizedParameters, binding.id);
                Parameter newParameter = findParameter(prioritizedParameters, binding.deprecatedBy);
                deprecatedParameters.put(binding, deprecatedParameter);
                newParameters.put(newBinding, newParameter);

                int deprecatedParameterPriority = deprecatedParameter != null
                        ? deprecatedParameter.priority : PARAMETER_PRIORITY_DEFAULT;
                int newParameterPriority = newParameter != null
                        ? newParameter.priority : PARAMETER_PRIORITY_DEFAULT;

                maxDeprecatedParameterPriority = Math.max(
                        deprecatedParameterPriority,
                        maxDeprecatedParameterPriority
                );
                maxNewParameterPriority = Math.max(
                        newParameterPriority,
                        maxNewParameterPriority
                );
            }

            Map<Binding, Parameter> bestParameters;
            Collection<Binding> bestBindings;
            Collection<Binding> otherBindings;
            // The side with the higher maximum priority wins for the whole group, and ties go to
            // the new bindings. Example: old id set in custom XML (2), new id only in base XML
            // (1), so the old side wins with a maximum of 2.
            if (maxNewParameterPriority >= maxDeprecatedParameterPriority) {
                bestParameters = newParameters;
                bestBindings = newBindings;
                otherBindings = deprecationGroup;
            } else {
                bestParameters = deprecatedParameters;
                bestBindings = deprecationGroup;
                otherBindings = newBindings;
            }
            int maxPriority = Math.max(maxNewParameterPriority, maxDeprecatedParameterPriority);
            deprecationGroupMaxPriorities.put(groupName, maxPriority);

            // Only winners holding exactly the group maximum keep their parameter, so a weaker
            // value from a lower layer is not mixed into the winning layer.
            for (Binding binding: bestBindings) {
                Parameter parameter = bestParameters.get(binding);
                if (parameter != null && parameter.priority != maxPriority) {
                    parameter = null;
                }
                binding.setParameter(parameter);
            }

            // The losing side copies its linked partner's choice; both map directions are tried
            // because a loser may be the deprecated or the new binding. This must follow the
            // winner loop so the partner is already set, and in the example above the new binding
            // receives the old id's custom parameter.
            for (Binding binding: otherBindings) {
                Binding betterBinding = deprecatedBindingLinks.get(binding);
                if (betterBinding == null) {
                    betterBinding = deprecatedBindingLinks.inverse().get(binding);
                }
                binding.setParameter(betterBinding.getParameter());
            }
        }

        // Clears a binding's parameter when the id named by discardInPresenseOf has a parameter;
        // only bindings already holding one at this point are checked.
        for (Binding binding: bindings) {
            if (binding.discardInPresenseOf.isEmpty() || binding.getParameter() == null) {
                continue;
            }

            Parameter specialParameter;
            // A linked binding is discarded only by a parameter at least as strong as its own:
            // with its own custom (2) value, a base (1) value for that id leaves it kept. Any
            // other binding is discarded by any value for that id.
            if (deprecatedBindingLinks.containsKey(binding) || deprecatedBindingLinks.inverse().containsKey(binding)) {
                specialParameter = findPrioritizedParameter(prioritizedParameters, binding.discardInPresenseOf, binding.getParameter().priority);
            } else {
                specialParameter = findParameter(prioritizedParameters, binding.discardInPresenseOf);
            }
            if (specialParameter != null) {
                binding.setParameter(null);
            }
        }

        // Bindings outside every deprecation link take the strongest parameter for their own id.
        for (Binding binding: bindings) {
            if (deprecatesOrIsDeprecated(deprecatedBindingLinks, binding) || binding.getParameter() != null) {
                continue;
            }

            String deprecationGroupName = getDeprecationGroupName(deprecationGroups, binding);
            if (deprecationGroupName != null) {
                int deprecationGroupMaxPriority = deprecationGroupMaxPriorities.get(deprecationGroupName);
                binding.setParameter(findPrioritizedParameter(
                        prioritizedParameters,
                        binding.id,
                        deprecationGroupMaxPriority
                ));
            } else {
                binding.setParameter(findParameter(prioritizedParameters, binding.id));
            }
        }

        // Runs after the own-id pass, so a direct value always beats the fallback id's strongest
        // parameter.
        for (Binding binding: bindings) {
            if (binding.fallbackParameter.isEmpty() || binding.getParameter() != null) {
                continue;
            }

            binding.setParameter(findParameter(prioritizedParameters, binding.fallbackParameter));
        }

        // Bindings that disable defaults stay without a parameter here.
        for (Binding binding: bindings) {
            if (binding.getParameter() != null || !binding.enableDefaultValue) {
                continue;
            }

            binding.setParameter(createDefaultParameter(binding.id, binding.valueClass));
        }

        // The index follows collection order, where dictionary key bindings come after all field
        // bindings.
        int bindingIndex = 0;
        for (Binding binding: bindings) {
            if (parameterApplyCallback != null) {
                parameterApplyCallback.apply(bindingIndex++);
            }

            // Every binding is applied, including ones without a parameter, so
            // Binding.applyParameter chooses between the parsed value, the adapter default and
            // null.
            ParameterIoAdapter parameterIoAdapter = parameterIoAdapters.get(binding.valueClass);
            binding.applyParameter(parameterIoAdapter);
        }
    }

    private String createUniqueDeprecationGroupName() {
        return Utils.createUniqueName("deprecation_group");
    }

    private Binding findBinding(Collection<Binding> bindings, String id) {
        for (Binding binding: bindings) {
            if (binding.id.equals(id)) {
                return binding;
            }
        }

        return null;
    }

    /**
     * After the descending sort the first match is the highest-priority parameter for the id;
     * returns null when there is none.
     */
    private Parameter findParameter(Collection<Parameter> parameters, String id) {
        for (Parameter parameter: parameters) {
            if (parameter.id.equals(id)) {
                return parameter;
            }
        }

        return null;
    }

    /**
     * Like findParameter but skips matches below the given priority; with sorted input the first
     * hit is the strongest acceptable one.
     */
    private Parameter findPrioritizedParameter(
            Collection<Parameter> parameters,
            String id,
            int priority)
    {
        for (Parameter parameter: parameters) {
            if (parameter.id.equals(id) && parameter.priority >= priority) {
                return parameter;
            }
        }

        return null;
    }

    private String getDeprecationGroupName(Map<String, Collection<Binding>> deprecationGroups, Binding binding) {
        for (Map.Entry<String, Collection<Binding>> deprecationGroupEntry: deprecationGroups.entrySet()) {
            if (deprecationGroupEntry.getValue().contains(binding)) {
                return deprecationGroupEntry.getKey();
            }
        }

        return null;
    }

    private boolean deprecatesOrIsDeprecated(BiMap<Binding, Binding> deprecatedBindingLinks, Binding binding) {
        return deprecatedBindingLinks.containsKey(binding) || deprecatedBindingLinks.inverse().containsKey(binding);
    }

    /**
     * Replaces each Dictionary field binding with one binding per parameter id under its prefix,
     * each writing one key of the dictionary created during traversal, then removes the dictionary
     * bindings so they are never applied. Example: dictionary "config.strings" and parameter
     * "config.strings.title" give key "title", while "config.strings.a.b" keeps its dots as key
     * "a.b".
     */
    private void replaceDictionaryBindingsWithKeyBindings(
            Collection<Binding> bindings,
            Collection<Parameter> parameters
    ) {
        Collection<Binding> dictionaryBindings = new LinkedList<>();

        for (Binding binding: bindings) {
            if (!(binding.reference instanceof FieldReference)) {
                continue;
            }

            FieldReference reference = (FieldReference) binding.reference;
            if (reference.field.getType().equals(AppConfig.Dictionary.class)) {
                dictionaryBindings.add(binding);
            }
        }

        // Using the priority-merged list means an id present in several sources yields only one
        // key binding.
        for (Parameter parameter: parameters) {
            for (Binding dictionaryBinding: dictionaryBindings) {
                String prefix = dictionaryBinding.id + AppConfigIo.ID_OBJECT_NAME_DELIMITER;

                if (parameter.id.startsWith(prefix)) {
                    AppConfig.Dictionary dictionary = (AppConfig.Dictionary) dictionaryBinding.reference.read();
                    String key = parameter.id.substring(prefix.length());
                    Binding.Reference reference = new DictionaryKeyReference(dictionary, key);
                    // Key bindings inherit the dictionary's value class, have no deprecation,
                    // discard or fallback rules, always enable defaults and are appended after the
                    // field bindings.
                    bindings.add(new Binding(
                            parameter.id,
                            dictionaryBinding.valueClass,
                            "",
                            "",
                            "",
                            "",
                            true,
                            reference
                    ));
                }
            }
        }

        for (Binding dictionaryBinding: dictionaryBindings) {
            bindings.remove(dictionaryBinding);
        }
    }

    /**
     * Passes every binding to its adapter to fill a DOM document rooted at a "config" element,
     * then writes the document to GENERATED_XML_PATH with four-space indentation. Parser and
     * transformer failures are printed and end generation without throwing.
     */
    @SuppressWarnings("unchecked")
    private void generateResources(Collection<Binding> bindings) {
        Document document;

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            document.appendChild(document.createTextNode("\n"));

            Node xmlRootNode = document.createElement(ROOT_OBJECT_ID);
            document.appendChild(xmlRootNode);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return;
        } catch (DOMException e) {
            e.printStackTrace();
            return;
        }

        for (Binding binding: bindings) {
            ParameterIoAdapter parameterIoAdapter = parameterIoAdapters.get(binding.valueClass);
            parameterIoAdapter.generate(binding, document);
        }

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            // Creates the directory chain first because the transform writes straight to the file
            // path.
            GENERATED_XML_DIRECTORY.mkdirs();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(GENERATED_XML_PATH);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: makeId("config", "ui") gives "config.ui".
     */
    private static String makeId(String... name) {
        return StringUtils.join(name, ID_OBJECT_NAME_DELIMITER);
    }

    /**
     * Supplies the custom layer; a subclass can override it to read that layer from another
     * stream.
     */
    protected InputStream openCustomXmlConfig() {
        return context.getResources().openRawResource(R.raw.app_config);
    }

    /**
     * Returns only direct element children, skipping text such as indentation whitespace and
     * comments, so formatting creates no parameters.
     */
    @SuppressWarnings("ForLoopReplaceableByForEach")
    private LinkedList<Element> xmlGetNodeChildElements(Node node) {
        NodeList childNodes = node.getChildNodes();
        LinkedList<Element> childElementList = new LinkedList<>();

        for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) {
            Node child = childNodes.item(childIndex);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                childElementList.add((Element) child);
            }
        }

        return childElementList;
    }

    /**
     * Raw-typed alias for the adapter map; as an inner class, each instance is tied to an
     * AppConfigIo.
     */
    @SuppressWarnings("serial")
    protected class ParameterIoAdapterMap extends HashMap<Class, ParameterIoAdapter> {
    }

}
