// stand-in for the configuration server: serves stubs/fesa-server.xml
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class FesaServer {

    public static void main(String[] args) {
        new FileSystemXmlApplicationContext("stubs/fesa-server.xml");
    }

}
