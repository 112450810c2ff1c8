// Stand-in of the tax library's step bar helper: shows the step panels up to the count and marks
// the focused step ("step<n>" controls; the focus is kept in the page cache under "focusstep").
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;

public class DraftStepsUtils {
    public static void resetSteps(int count, String focus, String status, IFormView view) {
        view.getPageCache().put("focusstep", focus);
    }
}
