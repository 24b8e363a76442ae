/*
 * Receives the new Locale whenever the program's language changes.
 */
package so.i18n;

import java.util.Locale;

public interface MultiLinguisticListener {

    void languageChanged(Locale locale);
}
