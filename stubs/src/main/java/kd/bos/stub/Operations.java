// Stand-in: runs an entity operation as the platform would: the entity's operation plug-ins from
// its metadata ("opplugins") around the built-in effect of the operation's type ("operations").
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Operations {
    private Operations() {
    }

    /** The type of an operation key on a form or entity ("save", "delete", "donothing", ...). */
    public static String typeOf(String formId, String opKey) {
        JSONObject meta = Meta.form(formId);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops != null && ops.containsKey(opKey) ? ops.getString(opKey) : opKey;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        String type = typeOf(entity, opKey);
        OperationResult result = new OperationResult();
        result.setOperateKey(opKey);
        List<AbstractOperationServicePlugIn> plugins = plugins(entity);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setOption(option == null ? OperateOption.create() : option);
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.init(entity, opKey, extended);
            v.validate();
            result.getValidateResult().getValidateErrors().addAll(v.getErrors());
        }
        if (!result.getValidateResult().getValidateErrors().isEmpty()) {
            return fail(result, "");
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, objects);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            return fail(result, before.getCancelMessage());
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, objects));
                }
                for (DynamicObject o : objects) {
                    effect(type, entity, o);
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(opKey, objects));
                }
            } catch (RuntimeException ex) {
                tx.markRollback();
                result.getSuccessPkIds().clear();
                result.getAllErrorInfo().add(new OperateErrorInfo(null, ex.getMessage()));
                return fail(result, ex.getMessage());
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, objects));
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message == null ? "" : message);
        return result;
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entity) {
        List<AbstractOperationServicePlugIn> list = new ArrayList<>();
        JSONArray names = Meta.form(entity).getJSONArray("opplugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            list.add((AbstractOperationServicePlugIn) newInstance(names.getString(i)));
        }
        return list;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static void effect(String type, String entity, DynamicObject o) {
        switch (type) {
            case "save":
                long user = RequestContext.get().getCurrUserId();
                if (o.containsProperty("billno") && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
                    CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule(entity, o, null);
                    o.set("billno", CodeRuleServiceHelper.getNumber(rule, o));
                }
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity, o, null);
                if (o.containsProperty("number") && CodeRuleServiceHelper.readNumber(codeRule, o).equals(o.getString("number"))) {
                    CodeRuleServiceHelper.getNumber(codeRule, o);
                }
                String status = statusField(o);
                if (o.containsProperty(status) && (o.getString(status) == null || o.getString(status).isEmpty())) {
                    o.set(status, "A");
                }
                setIfEmpty(o, "creator", user);
                setIfEmpty(o, "createtime", new Date());
                if (o.containsProperty("modifier")) {
                    o.set("modifier", user);
                }
                if (o.containsProperty("modifytime")) {
                    o.set("modifytime", new Date());
                }
                Store.save(o);
                break;
            case "delete":
                Store.delete(entity, o.getPkValue());
                break;
            case "submit":
                setStatus(o, "B");
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(o, "A");
                break;
            case "audit":
                setStatus(o, "C");
                break;
            default:
                break;
        }
    }

    private static void setIfEmpty(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field) && o.get(field) == null) {
            o.set(field, value);
        }
    }

    /** The status field: billstatus where the entity has one, else status. */
    static String statusField(DynamicObject o) {
        return o.containsProperty("billstatus") ? "billstatus" : "status";
    }

    private static void setStatus(DynamicObject o, String status) {
        o.set(statusField(o), status);
        Store.save(o);
    }
}
