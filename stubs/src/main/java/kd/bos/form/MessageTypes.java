// Stand-in: kinds of message.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip
}
