/*
 * Parses the server's plain-text properties, one key=value per line, into flags, version strings
 * and a product-to-firmware table. Unknown keys are ignored. The keyFirmware113 SW and HW values
 * are merged into the table only after all lines are read.
 */
package com.dormerex.cyberlink.logic;

import android.util.SparseIntArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerProperties {
  public SparseIntArray keyFWVersionsByProductID = new SparseIntArray();
  public boolean supportsEncoder10;
  public boolean isPro;
  public boolean isEnt;
  public String cyberlink2Ver;
  public String cyberlink2Path;
  public boolean allowKeyUpdating;
  public int[] lockProgrammerVer = new int[2];
  public String caw_version = "";
  public boolean allowIssueWithKey;

  public ServerProperties(String infoFromServer) {
    Pattern p = Pattern.compile("([0-9]+)");

    int k113SWVer = -1, k113HWVer = -1;
    String[] lines = infoFromServer.split("\n");
    for (String l : lines) {
      l = l.trim();

      String[] kv = l.split("=");
      // Lines without '=' are skipped. So are lines with two of them, such as "a=b=c", and "key="
      // with an empty value, because split drops trailing empty strings.
      if (kv.length != 2) {
        continue;
      }

      String key = kv[0];
      String val = kv[1];
      switch (key) {
        case "caw_version":
          caw_version = val;
          break;
        case "Encoder10":
          supportsEncoder10 = true;
          break;
        case "productLevel":
          // Any value other than "1" sets isPro, and repeated lines can leave both flags true.
          if (val.equals("1")) {
            isEnt = true;
          } else {
            isPro = true;
          }
          break;
        case "cyberlink2Ver":
          if (!val.equals("null")) cyberlink2Ver = val;
          break;
        case "cyberlink2Path":
          if (!val.equals("download/null")) cyberlink2Path = val;
          break;
        case "allowKeyUpdating":
          allowKeyUpdating = val.equals("1");
          break;
        case "keyFirmware113SWVer":
          // A non-numeric value here, or in any later parseInt, throws NumberFormatException out
          // of the constructor.
          k113SWVer = Integer.parseInt(val);
          break;
        case "keyFirmware113HWVer":
          k113HWVer = Integer.parseInt(val);
          break;
        case "usbLockProgrammerFwVer": {
          final String[] parts = val.split("\\.");
          // "2.5" gives {2, 5}, and any other shape leaves the default {0, 0}.
          if (parts.length == 2) {
            lockProgrammerVer[0] = Integer.parseInt(parts[0]);
            lockProgrammerVer[1] = Integer.parseInt(parts[1]);
          }
          break;
        }
        case "issueWithKey":
          allowIssueWithKey = val.equals("1");
          break;
      }

      // For example, "keyFirmware120=305" stores 305 under product 120, the first digit run in the
      // key. The two 113 SW and HW keys are excluded here by their WVer ending.
      if (key.startsWith("keyFirmware") && !key.endsWith("WVer")) {
        Matcher m = p.matcher(key);
        if (m.find()) {
          int productID = Integer.parseInt(m.group(1));
          int fwVer = Integer.parseInt(val);
          keyFWVersionsByProductID.put(productID, fwVer);
        }
      }
    }

    // SW 3 and HW 5 give 305. This runs after the loop, so it replaces any value a keyFirmware113
    // line stored, and it is skipped unless both lines appeared.
    if (k113SWVer != -1 && k113HWVer != -1) keyFWVersionsByProductID.put(113, k113SWVer * 100 + k113HWVer);
  }

  public String infoStr() {
    String name = isPro ? "Professional" : "Enterprise";
    // With no productLevel line, isPro stays false and the name reads Enterprise.
    return caw_version != null && caw_version.length() > 0 ? name + " " + caw_version : name + " (version uknown)";
  }
}
