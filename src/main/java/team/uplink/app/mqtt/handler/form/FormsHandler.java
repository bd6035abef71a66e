package team.uplink.app.mqtt.handler.form;

import java.util.List;

import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;

/**
 * Implemented by the form screens; the form receivers call the method of their broadcast.
 */
public interface FormsHandler {
    void handleMyForms(List<String> formIds);
    void handleAllForms(List<Form> forms);
    void handleFormRequestCreated(String formRequestId);
    void handleFormRequestUpdated(String formRequestId, FormRequestState state);
    void handleFormRequestDeleted(String formRequestId);
    void handleAllFormRequests(List<FormRequest> formRequests);
    void handleMyFormRequests(List<FormRequest> formRequests);
}
