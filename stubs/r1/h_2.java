// Stand-in for the analytics service's screen view hit builder.
package r1;

import java.util.HashMap;
import java.util.Map;

public class h_2 {
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<>();
        hit.put("t", "screenview");
        return hit;
    }
}
