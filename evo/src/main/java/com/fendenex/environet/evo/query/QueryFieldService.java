package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * An internal service that provides utilities for working with the fields of objects.
 *
 * It handles the complexity of the many class/field types encountered.  For example, searching or
 * obtaining the values of a given field within a list of objects.
 *
 * > getFieldEntries(Class clazz)
 * Gets the field entries of a class, each holding the field, an optional custom value transformer
 * and a list of all aliases for that field.
 * An alias is the field name, XmlElement name, or a custom alias
 * defined by the field's QueryExtension annotation. Caches the result so it only has to be computed
 * once.
 *
 * > buildFieldPathToTargetField(String fieldName, Class clazz)
 * Builds the list of field entries leading to a target field (the field chosen to get the value from)
 * in the given class, starting at the base fieldName. Terminates the path when it reaches a custom
 * ValueTransformer.
 *
 *  > getValuesFromFieldPath(String fieldName, List<FieldEntry> fieldEntryPath, int fieldPathIndex, Object obj, ValueTransformer.Operation operation)
 *  Gets all the target field values from an object by following the given field entry path.
 *  It will only return values from custom ValueTransformers or the actual
 *  target field and otherwise drill down further into the object to find a target field in the
 *  given path.
 */
class QueryFieldService {

    private static final String DEFAULT_FIELD_NAME = "##default";

    private static final Map<Class<?>, List<FieldEntry>> FIELD_ENTRY_CACHE = new HashMap<>();
    private static final List<Type> supportedTypes = new ArrayList<>(Arrays.asList(Boolean.class, Byte.class, Character.class, Date.class, Double.class, Float.class, Integer.class, Long.class, Short.class, String.class, boolean.class, byte.class, char.class, double.class, float.class, int.class, long.class, short.class));

    /**
     * Builds an ordered list of field entries representing the field path to the target field.
     * This is done by taking the nonempty fieldName and the given class and searching for an alias or qualified name
     * that matches the first element of the given fieldName
     *
     * To work, it recursively drills down through the remaining parts of the fieldName, returning an empty list
     * if the class or fieldName is missing.
     *
     * All paths are expected to have a custom ValueTransformer or a fieldName that matches a basic type element.
     * If not, an InvalidParameterException is thrown.
     */
    static List<FieldEntry> buildFieldPathToTargetField(String fieldName, Class<?> clazz) {
        List<FieldEntry> fieldEntryPath = new ArrayList<>();
        // A null class or a blank name yields an empty path rather than an error; the recursive
        // call relies on this to stop.
        if ((clazz != null) && (fieldName != null) && (!fieldName.trim().isEmpty())) {
            //Drill down to find the targeted field (if it exists) and construct the field entry path
            String[] fieldNameParts = fieldName.split("\\.", 2);
            // Split with limit 2 keeps only the first part apart; the rest, dots included, is
            // handled by the next level or the transformer.
            String remainingPath = (fieldNameParts.length > 1) ? fieldNameParts[1] : null;
            List<FieldEntry> fieldEntries = getFieldEntries(clazz);
            FieldEntry fieldEntry = null;
            if (fieldEntries != null) {
                for (FieldEntry e : fieldEntries) {
                    if (e.hasAlias(fieldNameParts[0])) {
                        fieldEntry = e;
                        break;
                    }
                }
            }
            if (fieldEntry == null) {
                // A part that matches no alias of the class fails the whole name, and the full
                // name is reported, not just the failing part.
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, fieldName);
            } else {
                fieldEntryPath.add(fieldEntry);
                Class<?> childType = getFieldType(fieldEntry.getField());
                // A field with a custom transformer ends the path; the transformer checks whatever
                // follows, so no further fields are added even when more name parts remain.
                if (fieldEntry.getValueTransformer() != null) {
                    if (!fieldEntry.getValueTransformer().validatePath(remainingPath, childType)) {
                        throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME, remainingPath);
                    }

                } else {
                    if (fieldNameParts.length == 1) {
                        // For a collection at the end of the path it is the element type that must
                        // be basic, not List or Set itself.
                        if (fieldEntry.getField().getType().equals(List.class) || fieldEntry.getField().getType().equals(Set.class)) {
                            if (isUnsupportedType(childType)) {
                                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME_TYPE, fieldNameParts[0]);
                            }
                        } else if (isUnsupportedType(fieldEntry.getField().getType())) {
                            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME_TYPE, fieldNameParts[0]);
                        }
                    } else {
                        //Continue searching
                        fieldEntryPath.addAll(buildFieldPathToTargetField(fieldNameParts[1], childType));
                    }
                }
            }
        }
        return fieldEntryPath;
    }

    /**
     * Given a path of FieldEntries, determines if this path is excluded by the given query extension groups.
     */
    static boolean isFieldPathExcluded(List<FieldEntry> fieldEntryPath, Class<?> parentType, QueryExtensionGroup.Group[] exclusions) {
        boolean isExcluded = false;
        if ((fieldEntryPath != null) && (fieldEntryPath.size() > 0) && (exclusions != null) && (exclusions.length > 0)) {
            //See if any of the fields in the path are excluded
            List<QueryExtensionGroup.Group> exclusionList = Arrays.asList(exclusions);
            // currentGroup is kept between path steps, so a field with no group of its own and no
            // group on its parent class inherits the group of the step before it.
            QueryExtensionGroup.Group currentGroup = null;
            for (FieldEntry fieldEntry : fieldEntryPath) {
                Field field = fieldEntry.getField();
                QueryExtensionGroup fieldQueryExtensionGroup = getFieldAnnotation(field, QueryExtensionGroup.class);
                // Parent annotation is looked up on the declared type of the previous field, or on
                // the element type for List or Set.
                QueryExtensionGroup parentClassQueryExtensionGroup = getClassAnnotation(parentType, QueryExtensionGroup.class);
                if (fieldQueryExtensionGroup != null) {
                    currentGroup = fieldQueryExtensionGroup.value();
                } else if (parentClassQueryExtensionGroup != null) {
                    currentGroup = parentClassQueryExtensionGroup.value();
                }

                if ((currentGroup != null) && (exclusionList.contains(currentGroup))) {
                    isExcluded = true;
                    break;
                }

                // Moves the parent to this field's type so the next entry's class-level group is
                // read from the right class.
                parentType = getFieldType(field);
            }
        }

        return isExcluded;
    }

    /**
     * Given a fieldPath for a target field, the fieldEntryPath of that object, the index to start at and an object to search, returns all values of the found fieldpath.
     */
    static List<Object> getValuesFromFieldPath(String fieldName, List<FieldEntry> fieldEntryPath, int fieldPathIndex, Object obj, ValueTransformer.Operation operation) {
        List<Object> fieldValues = new ArrayList<>();
        if ((fieldEntryPath != null) && (!fieldEntryPath.isEmpty()) && (obj != null)) {
            // fieldPathIndex must be within the path; it is not range-checked here, and callers
            // start at 0.
            FieldEntry fieldEntry = fieldEntryPath.get(fieldPathIndex);
            Field field = fieldEntry.getField();
            ValueTransformer valueTransformer = fieldEntry.getValueTransformer();
            // Fields are mostly private, so access is opened before every read.
            field.setAccessible(true);
            if (valueTransformer != null) {
                //Find the field value and transform it
                Object fieldValue;
                try {
                    fieldValue = field.get(obj);
                } catch (Exception e) {
                    // A read failure yields no values for this object instead of failing the
                    // query.
                    return fieldValues;
                }
                // Limit fieldEntryPath.size()+1 makes the last part hold everything past the
                // path's fields, so the transformer's own sub-path is not split. Example:
                // "a.b.x.y" with a two-entry path gives parts "a", "b", "x.y", and "x.y" is passed
                // on.
                String[] fieldNameParts = fieldName.split("\\.", fieldEntryPath.size() + 1);
                // Null when the name has no part past the path's fields, meaning the transformer gets no sub-path.
                String passedRemainingFieldPath = (fieldNameParts.length > fieldEntryPath.size()) ? fieldNameParts[fieldEntryPath.size()] : null;
                List<Object> transformedValues = valueTransformer.transformValue(fieldValue, obj, passedRemainingFieldPath, operation);
                // A transformer must return a list, possibly empty; null is treated as a
                // programming error.
                if (transformedValues == null) {
                    throw new RuntimeException("The value for " + field.getName() + " was transformed but was null.");
                } else {
                    for (Object value : transformedValues) {
                        // Null values are allowed through; any other value must be an enum or one
                        // of supportedTypes.
                        if ((value != null) && (isUnsupportedType(value.getClass()))) {
                            throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
                        }
                    }
                }
                fieldValues.addAll(transformedValues);
            } else if (fieldPathIndex == (fieldEntryPath.size() - 1)) {
                //Get the target field value
                if (field.getType().equals(List.class) || field.getType().equals(Set.class)) {
                    List<Object> fieldValue;
                    try {
                        if (field.getType().equals(Set.class)) {
                            Set<Object> fieldValueSet = (Set<Object>) field.get(obj);
                            // Sets are copied into a list so both collection kinds are read the
                            // same way.
                            fieldValue = new ArrayList<>(fieldValueSet);
                        } else {
                            fieldValue = (List<Object>) field.get(obj);
                        }
                    } catch (Exception e) {
                        return fieldValues;
                    }
                    if (fieldValue != null) {
                        for (Object value : fieldValue) {
                            // Null elements in the list are allowed through without a type
                            // check.
                            if ((value != null) && (isUnsupportedType(value.getClass()))) {
                                throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
                            }
                            fieldValues.add(value);
                        }
                    }
                } else if (field.getType().isEnum()) {
                    Object fieldValue;
                    try {
                        // Enums are returned by name, so comparisons run against the constant's
                        // name string.
                        fieldValue = ((Enum)field.get(obj)).name();
                    } catch (Exception e) {
                        return fieldValues;
                    }
                    fieldValues.add(fieldValue);
                } else {
                    Object fieldValue;
                    try {
                        fieldValue = field.get(obj);
                    } catch (Exception e) {
                        return fieldValues;
                    }
                    if ((fieldValue != null) && (isUnsupportedType(fieldValue.getClass()))) {
                        throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
                    }
                    fieldValues.add(fieldValue);
                }
            } else {
                //Continue down the field path
                if (field.getType().equals(List.class) || field.getType().equals(Set.class)) {
                    List<?> list;
                    try {
                        if (field.getType().equals(Set.class)) {
                            list = new ArrayList<>((Set<?>) field.get(obj));
                        } else {
                            list = (List<?>) field.get(obj);
                        }
                    } catch (Exception e) {
                        return fieldValues;
                    }
                    if (list != null) {
                        for (Object item : list) {
                            // Each element continues the same path at the next index, so a
                            // collection adds one result list per item, flattened into one.
                            fieldValues.addAll(getValuesFromFieldPath(fieldName, fieldEntryPath, (fieldPathIndex + 1), item, operation));
                        }
                    }
                } else {
                    Object item;
                    try {
                        item = field.get(obj);
                    } catch (Exception e) {
                        return fieldValues;
                    }
                    // A null intermediate object ends that branch with no values.
                    if (item != null) {
                        fieldValues.addAll(getValuesFromFieldPath(fieldName, fieldEntryPath, (fieldPathIndex + 1), item, operation));
                    }
                }
            }
        }

        return fieldValues;
    }

    /**
     * Nulls the non-primitive, non-final, non-static fields that are not selected, recursing into child objects and lists
     * for nested selections.
     */
    public static void unsetUnselectedFields(List<String> selectedFields, Object item) throws Exception {

        // item must not be null. Field entries include superclass fields outside java.lang.
        List<FieldEntry> fieldEntries = getFieldEntries(item.getClass());

        if (fieldEntries != null) {

            for (FieldEntry fieldEntry : fieldEntries) {


                List<String> childSelectedFields = new ArrayList<>();
                boolean matchedSelectedField = false;
                // "*" matches every field. A selection "a.b" marks a as selected and passes "b" on
                // to a's own fields.
                for (String selectedField : selectedFields) {
                    String[] fieldNameParts = selectedField.split("\\.", 2);
                    if (selectedField.equals("*") || fieldEntry.hasAlias(fieldNameParts[0])) {
                        matchedSelectedField = true;
                        if (fieldNameParts.length > 1) {
                            childSelectedFields.add(fieldNameParts[1]);
                        }
                    }
                }
                Field field = fieldEntry.getField();

                // When child selections exist, only nested fields are cleared and the field itself
                // is kept.
                if (childSelectedFields.size() > 0) {

                    field.setAccessible(true);
                    Object childItem = field.get(item);
                    if (childItem instanceof Collection) {
                        // List and Set children are walked item by item.
                        for (Object subItem : (Collection)childItem) {
                            unsetUnselectedFields(childSelectedFields, subItem);
                        }
                    } else if (childItem != null) {
                        unsetUnselectedFields(childSelectedFields, childItem);
                    }

                } else if (!matchedSelectedField && (!field.getType().isPrimitive()) && ((field.getModifiers() & Modifier.FINAL) != Modifier.FINAL) && ((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC)) {

                    field.setAccessible(true);
                    field.set(item, null);

                }
            }
        }
    }

    /**
     * Returns the field entries of the given class and its superclasses outside java.lang, building and
     * caching them on first use.
     */
    private static List<FieldEntry> getFieldEntries(Class<?> clazz) {

        // Cache reads and writes are synchronized, but the build in between is not, so two threads
        // may build the same class at once. The later put wins, and both results are equivalent.
        List<FieldEntry> fieldEntries = getFromFieldEntryCache(clazz);
        if ((fieldEntries == null) && (clazz != null)) {
            fieldEntries = new ArrayList<>();
            // getDeclaredFields returns fields of this class only, including static and synthetic
            // ones; inherited fields come from the superclass step below.
            List<Field> allClassFields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
            for (Field field : allClassFields) {
                ValueTransformer customValueTransformer = getCustomValueTransformer(field);
                List<String> aliases = new ArrayList<>();
                // The Java field name is always an alias; any others are extra.
                aliases.add(field.getName());

                //The QueryExtension name and the XML element name are added as aliases when they are set
                QueryExtension queryExtension = getFieldAnnotation(field, QueryExtension.class);
                // "##default" is the annotation's unset name, so it is never used as an alias.
                if ((queryExtension != null) && (!DEFAULT_FIELD_NAME.equals(queryExtension.name()))) {
                    aliases.add(queryExtension.name());
                }
                XmlElement xmlElementAnnotation = getFieldAnnotation(field, XmlElement.class);
                if ((xmlElementAnnotation != null) && (!DEFAULT_FIELD_NAME.equals(xmlElementAnnotation.name()))) {
                    aliases.add(xmlElementAnnotation.name());
                }
                FieldEntry fieldEntry = new FieldEntry(field, customValueTransformer, aliases);
                fieldEntries.add(fieldEntry);
            }
            // Superclass entries come after the class's own entries, so on a shared alias the
            // subclass field matches first in alias searches.
            if ((clazz.getSuperclass() != null) && (!isJavaLang(clazz.getSuperclass()))) {
                fieldEntries.addAll(getFieldEntries(clazz.getSuperclass()));
            }
            addToFieldEntryCache(clazz, fieldEntries);
        }
        return fieldEntries;
    }

    private static synchronized void addToFieldEntryCache(Class<?> clazz, List<FieldEntry> fieldEntries) {
        FIELD_ENTRY_CACHE.put(clazz, fieldEntries);
    }

    private static synchronized List<FieldEntry> getFromFieldEntryCache(Class<?> clazz) {
        if (clazz != null) {
            return FIELD_ENTRY_CACHE.get(clazz);
        }
        return null;
    }

    private static boolean isJavaLang(Class<?> clazz) {
        // Prefix match on the name, so any class whose name starts with "java.lang" ends the
        // hierarchy walk, including Object.
        return clazz.getName().startsWith("java.lang");
    }

    private static Class<?> getFieldType(Field field) {
        Class<?> fieldType = field.getType();
        if ((fieldType == List.class) || (fieldType == Set.class)) {
            // Assumes the List or Set field is declared with a concrete class type argument; a raw
            // type or a wildcard would fail the casts here.
            ParameterizedType pt = (ParameterizedType) field.getGenericType();
            fieldType = (Class<?>) pt.getActualTypeArguments()[0];
        }

        return fieldType;
    }

    private static ValueTransformer getCustomValueTransformer(Field field) {
        //See if there is custom transformer
        ValueTransformer valueTransformer = null;
        QueryExtension queryExtension = getFieldAnnotation(field, QueryExtension.class);
        // A transformer class that is DefaultValueTransformer or a subclass of it means no custom
        // transformer, and null is returned.
        if ((queryExtension != null) && (!DefaultValueTransformer.class.isAssignableFrom(queryExtension.valueTransformer()))) {
            //There is a custom ValueTransformer
            Class<? extends ValueTransformer> valueTransformerClass = queryExtension.valueTransformer();
            try {
                // Transformers need a no-argument constructor. A new instance is made per field,
                // once per cached class.
                valueTransformer = valueTransformerClass.getDeclaredConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                throw new RuntimeException("An error occurred while getting the value transformer " + valueTransformerClass.getName());
            }
        }

        return valueTransformer;
    }

    private static <T extends Annotation> T getFieldAnnotation(Field field, Class<T> annotationClass) {
        T matchedAnnotation = null;
        if (field != null) {
            for (Annotation annotation : field.getDeclaredAnnotations()) {
                // Only directly declared annotations count; meta-annotations are not followed.
                if (annotation.annotationType() == annotationClass) {
                    matchedAnnotation = (T) annotation;
                    break;
                }
            }
        }

        return matchedAnnotation;
    }

    private static <T extends Annotation> T getClassAnnotation(Class<?> targetClass, Class<T> annotationClass) {
        T matchedAnnotation = null;
        if (targetClass != null) {
            for (Annotation annotation : targetClass.getDeclaredAnnotations()) {
                if (annotation.annotationType() == annotationClass) {
                    matchedAnnotation = (T) annotation;
                    break;
                }
            }
            // Only one superclass level is checked for the class annotation, not the whole
            // hierarchy.
            if ((matchedAnnotation == null) && (targetClass.getSuperclass() != null)) {
                for (Annotation annotation : targetClass.getSuperclass().getDeclaredAnnotations()) {
                    if (annotation.annotationType() == annotationClass) {
                        matchedAnnotation = (T) annotation;
                        break;
                    }
                }
            }
        }

        return matchedAnnotation;
    }

    private static boolean isUnsupportedType(Class<?> type) {
        // Any enum counts as supported, alongside the boxed and primitive basic types, String and
        // Date.
        return !(type.isEnum() || (supportedTypes.contains(type)));
    }
}
