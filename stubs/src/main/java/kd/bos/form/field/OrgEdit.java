// Stand-in of an org field's edit control.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
