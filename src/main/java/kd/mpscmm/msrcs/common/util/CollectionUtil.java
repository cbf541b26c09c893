/*
 * Splits a list into consecutive chunks of a fixed size, the last chunk holding the remainder.
 */
package kd.mpscmm.msrcs.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具类
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * 按 size 切分，如 12000 个元素按 5000 切分为 5000、5000、2000。
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        // Capacity is the ceiling of list size over chunk size: (12000 + 4999) / 5000 = 3. A chunk
        // size of zero divides by zero, and an empty list gives an empty result.
        List<List<T>> result = new ArrayList<>((list.size() + size - 1) / size);
        for (int from = 0; from < list.size(); from += size) {
            // Each chunk is copied, so later changes to the input list do not reach it.
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }
}
