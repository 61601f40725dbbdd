/*
 * Receives an import or export's item count, failed names, or error message.
 */
package ir.valvitra.lib.models.xml;

import java.util.ArrayList;

public interface XMLOperationsCallback {

    void onSuccess(int count, ArrayList<String> failures);

    void onFailure(String message);

}
