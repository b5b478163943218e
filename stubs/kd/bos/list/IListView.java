// Stand-in for the host platform: the view of a list.
package kd.bos.list;

public interface IListView {

    void refresh();
}
