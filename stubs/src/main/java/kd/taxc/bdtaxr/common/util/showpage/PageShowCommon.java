// Stand-in of the tax library's helper that shows a form with custom parameters and calls the
// plug-in back under the form's id when it closes.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PageShowCommon {
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, Object plugin) {
        showForm(OperationStatus.ADDNEW, showType, formId, view, customParams, plugin);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
                                Map<String, Object> customParams, Object plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(status);
        p.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        p.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(p);
    }
}
