package com.vmware.vcac.platform.util;

public final class StringUtil {

   private StringUtil() {
   }

   /**
    * @return true if the string is null, empty or only white space
    */
   public static boolean isBlank(String string) {
      return string == null || string.trim().isEmpty();
   }

   /**
    * @return true if the string is null or empty
    */
   public static boolean isNullOrEmpty(String string) {
      return string == null || string.isEmpty();
   }
}
