/*
 * Fills the caller's lookup tables with the injection points of a fixed set of application
 * classes: which classes have injected fields, an injected constructor, or a method taking an
 * observed event, and which type names may be bound. Each override receives a collection owned by
 * the caller and only adds to it. Nothing is cleared or returned, and no state is kept between
 * calls, so the calls can run in any order. Class, field and parameter names are plain strings and
 * must match the real declarations exactly.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Has no fields, so an instance holds no state and every method's effect lands only in its
 * argument. A null argument would fail on the first get or add.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {

    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
String methodName;
String injectionName;
String parameterName;
Map<String, Set<String>> mapClassWithInjectionNameToMethodSet;
Set<String> methodSet;

//methods
            injectionName = "roboguice.event.Observes";
            // Get-or-create the inner map for this annotation so that classes already listed under
            // it by the caller stay in place. Only this method's own class entry is added beside
            // them.
            mapClassWithInjectionNameToMethodSet = mapAnnotationToMapClassWithInjectionNameToMethodsSet.get(injectionName);
            if(mapClassWithInjectionNameToMethodSet == null) {
                mapClassWithInjectionNameToMethodSet = new HashMap<String, Set<String>>();
                mapAnnotationToMapClassWithInjectionNameToMethodsSet.put(injectionName, mapClassWithInjectionNameToMethodSet);
            }

            // A fresh set is built and then put under the class name, so any set the caller
            // already held for that class is replaced, not merged.
            methodSet = new HashSet<String>();
            methodName = "handleStartApp";
            parameterName = "com.midavel.android.events.EventHidePopup";
            // Each method is keyed as "name:parameterType", so here the entry is
            // "handleStartApp:com.midavel.android.events.EventHidePopup". A method with more
            // parameters or a different parameter type would need a different string.
            methodSet.add(methodName + ":" + parameterName);

            mapClassWithInjectionNameToMethodSet.put("com.midavel.android.fragments.ButtonPopupFragment", methodSet);

    }

    /**
     * Uses the same three-level layout as the method table: annotation name, then class name, then
     * a set of constructor keys.
     */
    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
String annotationName;
String constructorName;
String parameterName;
Map<String, Set<String>> mapClassWithInjectionNameToConstructorSet;
Set<String> constructorSet;


//constructors
        annotationName = "com.google.inject.Inject";
        mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationName);
        // Same get-or-create step as for methods, so other classes under this annotation survive.
        if (mapClassWithInjectionNameToConstructorSet == null) {
            mapClassWithInjectionNameToConstructorSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationName, mapClassWithInjectionNameToConstructorSet);
        }

            constructorSet = new HashSet<String>();
            // "<init>" is the JVM name for a constructor, so the key becomes
            // "<init>:android.content.Context", marking the one-argument constructor that takes a
            // Context.
            constructorName = "<init>";
            parameterName = "android.content.Context";
            constructorSet.add(constructorName + ":" + parameterName);

            // As with methods, this put overwrites any earlier constructor set recorded for this
            // class.
            mapClassWithInjectionNameToConstructorSet.put("com.midavel.android.Pref", constructorSet);

            
    }

    

    /**
     * This list must cover every class named in the other tables. It holds the six classes with
     * field entries, the class with the constructor entry (Pref) and the class with the observer
     * method (ButtonPopupFragment), eight in all. A class added to one table but not here would be
     * out of step.
     */
    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {


        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.NotificationController");
        classesContainingInjectionPointsSet.add("com.midavel.android.AppActivity");
        classesContainingInjectionPointsSet.add("com.midavel.android.Pref");
        classesContainingInjectionPointsSet.add("com.midavel.android.context.SliderContext");
        classesContainingInjectionPointsSet.add("com.midavel.android.helpers.CordovaPlugins");
        classesContainingInjectionPointsSet.add("com.midavel.android.fragments.ButtonPopupFragment");
        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.Controller");
        classesContainingInjectionPointsSet.add("com.midavel.android.helpers.BitrixMobileHelper");

    }

    /**
     * Unlike the method and constructor tables, field entries hold bare field names with no type,
     * so two fields can't share a name within one class's set.
     */
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
String annotationClassName;
String injectionName;
Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;
Set<String> fieldNameSet;

//Fields
        annotationClassName = "com.google.inject.Inject";
        // Same get-or-create step as above, keeping any classes the caller already listed under
        // this annotation.
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
        if (mapClassWithInjectionNameToFieldSet == null) {
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }

//com.midavel.android.controllers.NotificationController begin
        injectionName = "com.midavel.android.controllers.NotificationController";
        // Each block builds a new set before reassigning the variable. The map still holds the
        // earlier set, so reusing fieldNameSet for the next class can't change the entries already
        // stored.
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mNotificationManager");
        mapClassWithInjectionNameToFieldSet.put(injectionName, fieldNameSet);
//com.midavel.android.controllers.NotificationController end


//com.midavel.android.AppActivity begin
        injectionName = "com.midavel.android.AppActivity";
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mPref");
        fieldNameSet.add("cordovaPlugins");
        mapClassWithInjectionNameToFieldSet.put(injectionName, fieldNameSet);
//com.midavel.android.AppActivity end


//com.midavel.android.context.SliderContext begin
        injectionName = "com.midavel.android.context.SliderContext";
        fieldNameSet = new HashSet<String>();
        // Names are kept as the fields are spelled, so "mPassVarConroller" must match the field
        // declaration letter for letter, or the entry won't match that field.
        fieldNameSet.add("mPassVarConroller");
        fieldNameSet.add("mJsSelectPickerController");
        fieldNameSet.add("mEventManager");
        fieldNameSet.add("mNotificationController");
        fieldNameSet.add("mApp");
        fieldNameSet.add("mAppStarter");
        fieldNameSet.add("mSplashController");
        fieldNameSet.add("mAdapterHelper");
        fieldNameSet.add("drawerController");
        fieldNameSet.add("mPref");
        fieldNameSet.add("mGalleryController");
        fieldNameSet.add("mCordovaPlugins");
        fieldNameSet.add("mActionBarController");
        // SliderContext is the largest block, with thirteen field names. Duplicates added to a
        // HashSet would collapse into one entry.
        mapClassWithInjectionNameToFieldSet.put(injectionName, fieldNameSet);
//com.midavel.android.context.SliderContext end


//com.midavel.android.helpers.CordovaPlugins begin
        injectionName = "com.midavel.android.helpers.CordovaPlugins";
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("bitrixMobile");
        mapClassWithInjectionNameToFieldSet.put(injectionName, fieldNameSet);
//com.midavel.android.helpers.CordovaPlugins end


//com.midavel.android.controllers.Controller begin
        injectionName = "com.midavel.android.controllers.Controller";
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mEventManager");
        fieldNameSet.add("mActivity");
        fieldNameSet.add("mPref");
        fieldNameSet.add("mFragments");
        mapClassWithInjectionNameToFieldSet.put(injectionName, fieldNameSet);
//com.midavel.android.controllers.Controller end


//com.midavel.android.helpers.BitrixMobileHelper begin
        injectionName = "com.midavel.android.helpers.BitrixMobileHelper";
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mActivity");
        mapClassWithInjectionNameToFieldSet.put(injectionName, fieldNameSet);
//com.midavel.android.helpers.BitrixMobileHelper end
    }

    /**
     * Lists type names that the other tables refer to. It includes the Context constructor
     * parameter, the EventHidePopup type taken by the observer method, and types of injected
     * fields such as NotificationManager and Activity. The set ignores duplicates, so the order of
     * the adds doesn't matter.
     */
    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        injectedClasses.add("android.content.Context");
        injectedClasses.add("android.app.NotificationManager");
        injectedClasses.add("com.midavel.android.helpers.CordovaPlugins");
        injectedClasses.add("com.midavel.android.controllers.ActionBarController");
        injectedClasses.add("com.midavel.android.app.AppStarter");
        injectedClasses.add("com.midavel.android.controllers.JsSelectPickerController");
        injectedClasses.add("com.midavel.android.controllers.DrawerLayoutController");
        injectedClasses.add("com.midavel.android.fragments.Fragments");
        injectedClasses.add("com.midavel.android.App");
        injectedClasses.add("roboguice.event.EventManager");
        injectedClasses.add("com.midavel.android.controllers.NotificationController");
        injectedClasses.add("com.midavel.android.Pref");
        injectedClasses.add("com.midavel.android.events.EventHidePopup");
        injectedClasses.add("com.midavel.android.helpers.AdapterHelper");
        injectedClasses.add("com.midavel.android.plugin.BitrixMobile");
        injectedClasses.add("com.midavel.android.controllers.PassVarConroller");
        injectedClasses.add("android.app.Activity");
        injectedClasses.add("com.midavel.android.controllers.SplashScreenController");
        injectedClasses.add("com.midavel.android.controllers.GalleryController");

        // Added only when FragmentUtil.hasNative is true at run time, so the result can differ
        // between devices.
        if (FragmentUtil.hasNative)
        {
            injectedClasses.add("android.app.FragmentManager");
        }
        // Checked apart from the native flag, so both fragment-manager names, one of them or
        // neither may end up in the set.
        if (FragmentUtil.hasSupport)
        {
            injectedClasses.add("android.support.v4.app.FragmentManager");
        }
    }

}
