package com.beltalio.spear.activator;

import com.beltalio.spear.activator.config.SpearSpringConfiguration;
import com.beltalio.spear.domain.exception.ActivationException;
import com.beltalio.spear.domain.exception.DisableException;
import com.beltalio.spear.utils.log.LogHelper;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Bundle activator that creates the Spring context on start and closes it on stop
 */
public class SpearActivator implements BundleActivator {

    private ApplicationContext applicationContext;
    
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        try {
            // The database is created first because the context imports DatabaseConfiguration; a
            // failure in either step is logged and ends as ActivationException.
            createDatabase();
            LogHelper.log(LogHelper.LogCode.SA01, "Creating Spring context");
            applicationContext = new AnnotationConfigApplicationContext(SpearSpringConfiguration.class);
            LogHelper.log(LogHelper.LogCode.SA02, "Spring context created");
        } catch(Exception ex) {
            LogHelper.log(LogHelper.LogCode.SAX03, "Uncaught exception thrown when creating Spring context {}", ex);
            throw new ActivationException("Problem occured when activating Spear, for more details check spear.log");
        }
    }

    private void createDatabase() throws InterruptedException, IOException{
        LogHelper.log(LogHelper.LogCode.SA04, "Checking if beltalio_spear database exists");
        // Runs createdb and waits for it to exit; its exit status is ignored, so an already
        // existing database does not stop activation.
        Process p = Runtime.getRuntime().exec("createdb beltalio_spear");
        p.waitFor();
        LogHelper.log(LogHelper.LogCode.SA05, "Database ready");
    }
    
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LogHelper.log(LogHelper.LogCode.SA06, "Closing Spring context");
        // The cast holds because start assigns an AnnotationConfigApplicationContext; if start
        // failed before that, the field is null and the failure surfaces as DisableException.
        try {
            ((AbstractApplicationContext) applicationContext).close();
        } catch(Exception ex) {
            LogHelper.log(LogHelper.LogCode.SAX07, "Uncaught exception thrown when closing Spring context: {}", ex);
            throw new DisableException("Problem occured when disabling Spear, for more details check spear.log");
        }
        LogHelper.log(LogHelper.LogCode.SA08, "Spring context closed");
    }

}
