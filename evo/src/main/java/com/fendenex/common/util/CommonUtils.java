package com.fendenex.common.util;

import com.fendenex.environet.evo.query.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.beanutils.PropertyUtils;

public class CommonUtils {

  private CommonUtils() {
    // private constructor to prevent instance creation
  }

  /**
   * Generates a random UUID in String format
   * 
   * @return
   */
  public static String generateUUID() {
    return UUID.randomUUID().toString();
  }

  /**
   * Validate if the given UUID is valid by trying to create a UUID object from it.
   * 
   * @param uuid
   * @return
   */
  public static boolean isValidUUID(String uuid) {
    boolean result = false;

    // Null, empty and blank strings are rejected before parsing, so they give false without an
    // exception.
    if (uuid != null && !uuid.trim().isEmpty()) {
      try {
        UUID.fromString(uuid);
        result = true;
      } catch (IllegalArgumentException ex) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Method that looks up a list of ids to prefilter with. It expects a QueryFilter to be on the uuid
   * property. Useful when you need to lookup prePrototypes in a cache, as opposed to submiting a
   * Database Query
   * 
   * @param query
   * @return A non null list if filter is of type QueryInFilter else null
   */
  public static List<String> getUuidsForPreFilter(Query query) {
    List<String> ids = null;

    // The check is on the literal "uuid", not on anything from the query, so only the null query
    // test has effect.
    if (query != null && !StringUtils.isNullOrBlank("uuid")) {
      final List<Query.QueryFilter> idFilters = query.getFiltersForPrefiltering("uuid");
      // Ids are returned only when exactly one filter on uuid exists and it is an in-filter;
      // anything else gives null.
      if (idFilters != null && idFilters.size() == 1 && idFilters.get(0) instanceof Query.QueryInFilter) {
        final Query.QueryInFilter filter = (Query.QueryInFilter) idFilters.get(0);
        // Unchecked cast: the filter's elements are assumed to be strings.
        ids = (List<String>) filter.getList();
      }
    }

    return ids;
  }

  /**
   * Lookup that prevents and exception if lookup to the enumConstant does not exist, uses EnumType
   * to lookup in a case insensitive manner. If the enum does not exist then a null value is
   * returned
   * 
   * @param name
   * @param enumType
   * @return
   */
  public static <T extends Enum<T>> T enumLookup(String name, Class<T> enumType) {
    T enumConstant = null;

    if (enumType == null) {
      throw new IllegalArgumentException("enum type to lookup can not be null.");
    }

    if (name != null && !name.trim().isEmpty()) {
      try {
        // Only the name is upper-cased, so this matches case-insensitively only when the constants
        // are declared in upper case.
        enumConstant = Enum.valueOf(enumType, name.toUpperCase());
      } catch (IllegalArgumentException e) {
        // unknown constant, null is returned
      }
    }
    return enumConstant;
  }

  /**
   * Utility method to normalize Oid with following rules: 1. Trim white spaces. 2. Strip trailing
   * semicolon. 3. Strip a leading period.
   * 
   * @param oid
   * @return
   */
  public static String normalizeOid(String oid) {
    String normalized = oid;

    if (normalized != null) {

      normalized = normalized.trim();

      // remove any trailing semicolon from the oid
      normalized = normalized.replaceAll("(;$)", "");

      // remove leading period
      if (normalized.startsWith(".") && normalized.length() > 1) {
        normalized = normalized.substring(1);
      }
    }
    return normalized;
  }

  /**
   * Uses the formula (f - 32) * 5/9 to convert from farenheit to celsius. Only converts if the value
   * is not infinite; then return the unchanged value. Note, that Double.NaN is ignored, formula
   * still applied on Double.NaN.
   * 
   * @param val
   *          Double in farenheit to convert
   * @return val converted to celsius
   */
  public static double convertToCelsius(double val) {
    // Infinities pass through unchanged; 212 gives 100 and NaN stays NaN.
    return Double.isInfinite(val) ? val : (val - 32) * 5 / 9;
  }

  /**
   * Uses the formula (1.8 * c) + 32 to convert celsius to farenheit. Only converts if val is not
   * infinite; then return the val unchanged. Note, that Double.NaN is ignored, formula still applied
   * on Double.NaN.
   * 
   * @param val
   * @return
   */
  public static double convertToFahrenheit(double val) {
    // 100 gives 212; infinities are returned unchanged.
    return Double.isInfinite(val) ? val : (val * 9 / 5) + 32;
  }

  /**
   * Merge two objects of the same type into one. if a memeber variable in first is set and one in
   * second is not set, take the set one
   * 
   * @param first
   * @param second
   * @return
   * @throws Exception 
   */
  public static <T> T mergeObjects(T first, T second) throws Exception {
      Class<?> clas = first.getClass();
      // Fields come from the class of first, so second must have the same getters, and the class
      // needs a public no-argument constructor.
      List<Field> fields = getAllFields(new ArrayList<>(), first.getClass());
      Object result = clas.getDeclaredConstructor().newInstance();
      for (Field field : fields) {
          try {
              Object value1 = PropertyUtils.getProperty(first, field.getName());
              Object value2 = PropertyUtils.getProperty(second, field.getName());
              Object value = null;
              // Recurses only when both values are set, differ, and are not boxed primitives,
              // strings, enums or JDK types; otherwise first wins when it is non-null.
              if (value1 != null && value2 != null && !isSimpleType(value1) && !value1.equals(value2)) {
                  try {
                      value = mergeObjects(value1,value2);
                  } catch (Exception e) {
                      value = value1;
                  }
              } else {
                  value = value1 != null ? value1 : value2;
              }
              // Properties with no accessible getter or setter throw and are skipped, so those
              // fields stay at the new instance's defaults.
              PropertyUtils.setProperty(result, field.getName(), value);
          } catch (Exception e) {
              // property not accessible, ignore it.
          }
      }
      return (T) result;
  }

  private static List<Field> getAllFields(List<Field> fields, Class<?> type) {
      // Walks up to Object, so inherited fields are included and a name in both a class and its
      // superclass appears twice.
      fields.addAll(Arrays.asList(type.getDeclaredFields()));

      if (type.getSuperclass() != null) {
          getAllFields(fields, type.getSuperclass());
      }

      return fields;
  }
  
  /** JDK types (java.*) count as simple too, so their fields are never merged one by one. */
  private static boolean isSimpleType(Object obj) {
	  return getSimpleTypes().contains(obj.getClass()) || (obj instanceof Enum) || obj.getClass().getName().startsWith("java.");
  }
  
  private static Set<Class<?>> getSimpleTypes(){
      // A new set is built on each call; simple types match by exact class, so subclasses are not
      // counted.
      Set<Class<?>> simpleTypes = new HashSet<>();
      simpleTypes.add(Boolean.class);
      simpleTypes.add(Character.class);
      simpleTypes.add(Byte.class);
      simpleTypes.add(Short.class);
      simpleTypes.add(Integer.class);
      simpleTypes.add(Long.class);
      simpleTypes.add(Float.class);
      simpleTypes.add(Double.class);
      simpleTypes.add(Void.class);
      simpleTypes.add(String.class);
      return simpleTypes;
  }

}
