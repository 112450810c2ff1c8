// Stand-in: how a form is shown (recorded only).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InContainer, Floating, InCurrentForm, NewWindow, NewTabPage
}
