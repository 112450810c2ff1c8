// Stand-in of a form operation: its key and type, and the view it runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private OperateOption option = OperateOption.create();

    public void init(String operateKey, String type, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        if (option != null) {
            this.option = option;
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
