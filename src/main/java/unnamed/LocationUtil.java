package unnamed;

import decoder.Tables;

/**
 * Helper class for verifying whether file locations are absolute.
 */
public final class LocationUtil
{
   /**
    * Returns whether the given string has the format of an absolute
    * file path, independent of whether it refers to an actual file.
    *
    * @param	path	The file path.
    * @return	Whether the file path is absolute.
    */
   public static final boolean isAbsoluteLocation(final String path)
   {
      boolean result = false;
      // The path is absolute if it starts with either of two prefixes from the string table.
      if (path.startsWith(Tables.get(1892)) || path.startsWith(Tables.get(1894))) {
         result = true;
      }
      else if (1 < path.length() && ':' == path.charAt(1) && Character.isLetter(path.charAt(0))) {
         result = true;
      }
      return result;
   }
}
