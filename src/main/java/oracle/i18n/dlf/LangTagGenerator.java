/*
 * Derives language identifiers from a language tag split on hyphens or underscores. getLangId maps
 * a format code to helpers that pick the language, country, script or variant subtags, build a
 * java.util.Locale, or rewrite the whole tag in the case form chosen at construction. Each
 * instance holds only that form, set once through getInstance, so calls share no changing state.
 */
package oracle.i18n.dlf;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

class LangTagGenerator {

  /**
   * Case form used by the %x format; NONE or any unmatched form returns the tag unchanged.
   */
  private LangTag m_form;

  private LangTagGenerator(LangTag form) {
    m_form = form;
  }

  static LangTagGenerator getInstance(LangTag form) {
    return new LangTagGenerator(form);
  }

  // format of the LangID:
  // %x: normalize(lang_tag)
  // %l: language(lang_tag) in lowercase
  // %L: language(lang_tag) in uppercase
  // %lj, %Lj: java locale language in lowercase / uppercase
  // %c: country(lang_tag) in lowercase
  // %C: country(lang_tag) in uppercase
  // %cs, %ce (%Cs, %Ce): a space / an empty string if there is no country
  // %j: java locale
  // %S : script
  String getLangId(String format, String langTag) {
    String ret = null;
    // A null tag becomes empty, so the helpers return empty language and country values rather
    // than failing on null.
    String lang_tag = langTag == null ? new String() : langTag;

    if ( "%x".equals(format) ) {
      ret = normalize(lang_tag);
    } else if ( format.startsWith("%l") ) {
      ret = getLanguage(lang_tag).toLowerCase(Locale.US);
    } else if ( format.startsWith("%L") ) {
      ret = getLanguage(lang_tag).toUpperCase(Locale.US);
    } else if ( format.startsWith("%c") ) {
      ret = getCountry(lang_tag).toLowerCase(Locale.US);
    } else if ( format.startsWith("%C") ) {
      ret = getCountry(lang_tag).toUpperCase(Locale.US);
    } else if ( "%j".equals(format) ) {
      ret = getJavaLocale(lang_tag).toString();
    } else if ( "%S".equals(format) ) {
      ret = getScript(lang_tag);
    }

    // The case-insensitive prefix makes the %C forms follow the same rule: an empty country gives
    // null, or a space when the third character is s, or an empty string when it is e; for
    // example, %cs on "en" gives " ".
    if ( format.toLowerCase().startsWith("%c") && ret.length() <= 0 ) {
      ret = null;

      if ( format.length() > 2 ) {
        if ( format.charAt(2) == 's' ) {
          ret = " ";
        } else if ( format.charAt(2) == 'e' ) {
          ret = "";
        }
      }
    }

    // %lj and %Lj first match the %l or %L branches above, and that value is replaced here by the
    // language of the built Locale.
    if ( format.length() > 2 ) {
      if ( format.startsWith("%l") ) {
        if ( format.charAt(2) == 'j' ) {
          ret = getJavaLocale(lang_tag).getLanguage().toLowerCase(Locale.US);
        }
      } else if ( format.startsWith("%L") ) {
        if ( format.charAt(2) == 'j' ) {
          ret = getJavaLocale(lang_tag).getLanguage().toUpperCase(Locale.US);
        }
      }
    }

    return ret;
  }

  private String getLanguage(String lang_tag) {
    return lang_tag.split("-|_")[0];
  }

  private String getCountry(String lang_tag) {
    String country = null;

    String[] part = lang_tag.split("-|_");
    // Country is the first of the second or third subtags with two or three characters, so a
    // script may come before it: "zh-Hant-TW" skips "Hant" and returns "TW", and "en" returns an
    // empty string.
    if ( part.length >= 2 && (part[1].length() == 2 || part[1].length() == 3) ) {
      country = part[1];
    } else if ( part.length >= 3 && (part[2].length() == 2 || part[2].length() == 3) ) {
      country = part[2];
    } else {
      country = new String();
    }

    return country;
  }

  private String getVariant(String lang_tag) {
    String[] part = lang_tag.split("-|_");
    StringBuffer sb = new StringBuffer();

    // Each subtag judged a variant is kept in order and joined with underscores, so "de-DE-1996"
    // gives "1996".
    for ( int i = 0; i < part.length; i++ ) {
      if ( isVariant(part[i]) ) {
        if ( sb.toString().length() > 0 ) {
          sb.append("_");
        }
        sb.append(part[i]);
      }
    }

    return sb.toString();
  }

  private boolean isVariant(String part) {
    // Five or more characters, or four starting with a digit, which separates "1996" from a
    // four-letter script such as "Hant".
    return part.length() >= 5 || part.length() >= 4 && Character.isDigit(part.charAt(0));
  }

  private String getScript(String lang_tag) {
    String script = null;

    String[] part = lang_tag.split("-|_");
    // Only the second subtag can be a script: "zh-hant" gives "Hant", while "zh-TW-Hant" gives an
    // empty string.
    if ( part.length >= 2 && part[1].length() == 4 && isVariant(part[1]) == false) {
      // script has to do toTitlecase
      script = toTitleCase(part[1]); 
    } else {
      script = new String();
    }

    return script;
  }

  private Locale getJavaLocale(String lang_tag) {
    return new Locale(getLanguage(lang_tag), getCountry(lang_tag), getVariant(lang_tag));
  }

  private String normalize(String a_lang_tag) {
    String ret = null;

    // normalize
    switch ( m_form ) {
      case STANDARD:
        ret = toStandardForm(a_lang_tag);
        break;
      case UPPERCASE:
        ret = toUpperCase(a_lang_tag);
        break;
      case LOWERCASE:
        ret = toLowerCase(a_lang_tag);
        break;
      default:
        ret = a_lang_tag;
        break;
    }

    return ret;
  }

  private String toUpperCase(String a_lang_tag) {
    return a_lang_tag.toUpperCase(Locale.US);
  }

  private String toLowerCase(String a_lang_tag) {
    return a_lang_tag.toLowerCase(Locale.US);
  }

  private String toStandardForm(String a_lang_tag) {
    // Whitespace also counts as a delimiter, and the returned delimiters keep the original
    // separators, so "ZH_hant_tw" becomes "zh_Hant_TW".
    StringTokenizer st = new StringTokenizer(a_lang_tag, "-_ \t\n\r\f", true);
    Vector terms = new Vector();
    while ( st.hasMoreTokens() ) {
      String token = st.nextToken();
      terms.add(token.toLowerCase(Locale.US));
    }

    // delimiters are kept as tokens, so index 2 is the second subtag
    if ( terms.size() >= 3 ) {
      // Three-character regions such as "usa" stay lowercase, and a doubled separator puts a
      // delimiter at index 2, so the whole tag stays lowercase.
      String country = (String)terms.elementAt(2);
      if ( country.length() == 2 ) {
        terms.set(2, country.toUpperCase(Locale.US));
      } else if ( country.length() == 4 ) {
        terms.set(2, toTitleCase(country));
        // a region may follow the script, as in zh-Hant-TW
        if ( terms.size() >= 5 && ((String)terms.elementAt(4)).length() == 2 ) {
          terms.set(4, ((String)terms.elementAt(4)).toUpperCase(Locale.US));
        }
      }
    }

    StringBuffer ret = new StringBuffer();
    for ( Enumeration te = terms.elements(); te.hasMoreElements(); ) {
      ret.append((String)te.nextElement());
    }

    return ret.toString();
  }

  private String toTitleCase(String a_data) {
    String ret = a_data;

    // Null or empty input is returned as is; only the first character changes, so "HANT" stays
    // "HANT".
    if ( a_data != null &&  a_data.length() > 0 ) {
      StringBuffer first = new StringBuffer(a_data);
      first.setCharAt(0, Character.toTitleCase(first.charAt(0)));

      ret = first.toString();
    }

    return ret;

  }
}
