// Stand-in for React Native's Arguments, so the module runs on a JVM without React Native's
// native libraries: the arrays it makes are plain Java lists.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
    public static WritableArray createArray() {
        return new WritableArray() {
            private final List<String> items = new ArrayList<>();

            @Override
            public int size() {
                return items.size();
            }

            @Override
            public String getString(int index) {
                return items.get(index);
            }

            @Override
            public void pushString(String value) {
                items.add(value);
            }

            @Override
            public String toString() {
                return items.toString();
            }
        };
    }
}
