// Stand-in: listens to search boxes.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    /** The suggestions listed while a person types. */
    default java.util.List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }
}
