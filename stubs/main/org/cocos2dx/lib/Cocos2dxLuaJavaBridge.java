// Stand-in for the Cocos2d-x Lua-Java bridge: it plays the Lua side. It prints and keeps what
// reached each Lua function id, so a run can read it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {
    private static final Map<Integer, List<String>> received = new LinkedHashMap<>();
    private static final Set<Integer> released = new HashSet<>();

    /**
     * Cocos2d-x passes the value on to the Lua function; here nothing reaches Lua, and the result
     * is fixed at 0, or -1 for a released id.
     */
    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        if (released.contains(luaFunctionId)) {
            System.out.println("[lua] function " + luaFunctionId + " was released; dropped: " + value);
            return -1;
        }
        System.out.println("[lua] function " + luaFunctionId + " <- " + value);
        received.computeIfAbsent(luaFunctionId, k -> new ArrayList<>()).add(value);
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        System.out.println("[lua] function " + luaFunctionId + " released");
        released.add(luaFunctionId);
        return 0;
    }

    /** What reached the Lua function with this id, oldest first. */
    public static synchronized List<String> received(int luaFunctionId) {
        List<String> values = received.get(luaFunctionId);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
