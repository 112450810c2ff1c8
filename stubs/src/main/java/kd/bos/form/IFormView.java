// Stand-in of the platform's form view (implemented by kd.bos.stub.FormView).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    IDataModel getModel();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    String getPageId();

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void sendFormAction(IFormView view);

    void activate();
}
