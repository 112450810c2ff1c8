package kd.taxc.tcept;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Transactions;

/** Loads the shared fixture once; each test runs on a snapshot of the store that is restored after it. */
public abstract class HostTest {
    protected static final long ORG = 1001L;
    protected static final long PROJECT = 4001L;
    protected static final long USER = 2001L;

    static {
        Store.loadFile(null, "example/data.json");
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(ORG);
    }

    private Object snapshot;

    @BeforeEach
    void takeSnapshot() {
        snapshot = Transactions.snapshot();
    }

    @AfterEach
    void restoreSnapshot() {
        Transactions.restore(snapshot);
    }

    /** What an action writes to the console log (where the stand-in writes operation logs). */
    protected static String consoleLog(Runnable action) {
        PrintStream console = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(log, true, "UTF-8"));
            action.run();
            return log.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setErr(console);
        }
    }

    protected static OperationResult operate(String op, String entity, DynamicObject obj) {
        return OperationServiceHelper.executeOperate(op, entity, new DynamicObject[]{obj}, OperateOption.create());
    }

    /** A saved and audited scheme of the fixture's org and project with the given version codes. */
    protected static DynamicObject auditedScheme(String number, String... versions) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        scheme.set("number", number);
        scheme.set("name", number);
        scheme.set("org", ORG);
        scheme.set("project", PROJECT);
        scheme.set("clearperiod", "02");
        for (int i = 0; i < versions.length; i++) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("versioncode", versions[i]);
            row.set("versionname", "V" + (i + 1));
            row.set("incomever", 5001L);
            row.set("costver", 6001L);
        }
        operate("save", "tcept_scheme", scheme);
        operate("audit", "tcept_scheme", scheme);
        return scheme;
    }

    /** A new draft bill keyed to the fixture's org and project and the given scheme version. */
    protected static DynamicObject newBill(String entity, DynamicObject scheme, String version) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", ORG);
        bill.set(bill.containsProperty("houseproject") ? "houseproject" : "project", PROJECT);
        bill.set("scheme", scheme);
        bill.set("version", version);
        return bill;
    }
}
