package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class VersionNumberComparator {
  /**
   * Compares two dot-separated version strings segment by segment, numerically where both segments are numbers.
   * @param source The first version string.
   * @param target The second version string.
   * @return A negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
   */
  public int compare(String source, String target) {

    // A null version is treated as an empty string, which splits into one empty segment.
    if (source == null) {
      source = StringUtils.EMPTY;
    }

    if (target == null) {
      target = StringUtils.EMPTY;
    }

    List<String> sourceDataVersion = new ArrayList<>(Arrays.asList(source.split("\\.")));
    List<String> targetDataVersion = new ArrayList<>(Arrays.asList(target.split("\\.")));

    // The shorter version is padded with "0" segments, so "1.2" equals "1.2.0".
    if (sourceDataVersion.size() < targetDataVersion.size()) {
      while (sourceDataVersion.size() < targetDataVersion.size()) {
        sourceDataVersion.add("0");
      }
    } else if (targetDataVersion.size() < sourceDataVersion.size()) {
      while (targetDataVersion.size() < sourceDataVersion.size()) {
        targetDataVersion.add("0");
      }
    }
    for (int i = 0; i < sourceDataVersion.size(); i++) {
      int result;
      String stringValue1 = sourceDataVersion.get(i);
      String stringValue2 = targetDataVersion.get(i);
      // When both segments are numeric they compare by value, so "10" is greater than "9";
      // otherwise they compare as strings, where "10" sorts before "9".
      if (NumberUtils.isCreatable(stringValue1) && NumberUtils.isCreatable(stringValue2)) {
        // isCreatable also accepts forms such as "1.5" or "0x1A" that parseInt rejects, and such a
        // segment throws NumberFormatException here.
        Integer value1 = Integer.parseInt(stringValue1);
        Integer value2 = Integer.parseInt(stringValue2);

        result = value1.compareTo(value2);
      }
      else {
        result = stringValue1.compareTo(stringValue2);
      }
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
