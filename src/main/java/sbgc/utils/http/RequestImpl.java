/*
 * Stores parameters in a map and renders them as name=value pairs joined by "&". Values are
 * URL-encoded as UTF-8; names are written as given.
 */
package sbgc.utils.http;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

public class RequestImpl implements IRequest {
private static final Log logger = new Log(Logger.getLogger(RequestImpl.class.getName())); 
    
    /**
     * Being a HashMap, output order follows hash order, not insertion order, and re-adding a name
     * replaces its value.
     */
    private HashMap<String, String> parameters;

    public RequestImpl() {
    	parameters = new HashMap<String, String>();
    }
    @Override
    public void addParameter(String name, String value) {
        parameters.put(name,value);
    }
    
    @Override
    public String getData() {
        StringBuilder data = new StringBuilder();

        Set<String> names = parameters.keySet();
        for (String name : names) {
            // The separator goes before every pair except the first, so {a:"x y", b:"1"} renders
            // as "a=x+y&b=1" or "b=1&a=x+y".
            if (data.length() > 0) data.append('&');
            data.append(name);
            data.append('=');
            try {
                // A null value leaves "name=" with nothing after it; the error is only logged and
                // rendering continues.
                if (parameters.get(name)!=null)
                	data.append(URLEncoder.encode(parameters.get(name), "UTF-8"));
                else {
                	throw new Exception(MessageFormat.format("Parameter \"{0}\" is null!",name));
                }
            } catch (Exception e) {
    			logger.error(e.toString());
    		}
        }
        return data.toString();
    }
}
