// Stand-in for the analytics service's event hit builder (category, action, label).
package r1;

import java.util.HashMap;
import java.util.Map;

public class e_2 {
    private final Map<String, String> hit = new HashMap<>();

    public e_2() {
        hit.put("t", "event");
    }

    public e_2 d(String category) {
        hit.put("ec", category);
        return this;
    }

    public e_2 c(String action) {
        hit.put("ea", action);
        return this;
    }

    public e_2 e(String label) {
        hit.put("el", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
