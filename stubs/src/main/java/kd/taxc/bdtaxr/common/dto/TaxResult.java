// Stand-in of the tax library's service result carrying data.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private T data;

    public TaxResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
