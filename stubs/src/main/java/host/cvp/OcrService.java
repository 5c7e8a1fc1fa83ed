// Stand-in for the AI platform's OCR service: it recognises no image; it reads the fields from the uploaded file's own
// text, one "field=value" line each, and answers them as a JSON object. The conditions (the accounts and account
// names the caller expects) are hints a real recognition uses; nothing is recognised here, so they change nothing.
package host.cvp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class OcrService {

    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        JSONObject fields = new JSONObject(true);
        for (String line : new String(Base64.getDecoder().decode(imageData), StandardCharsets.UTF_8).split("\\r?\\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return fields.toJSONString();
    }

    public String distinguishOcrImageWithParam(String businessObject, String templateNumber, String imageData, Map<String, String> conditions) {
        return distinguishOcrImage(businessObject, templateNumber, imageData);
    }
}
