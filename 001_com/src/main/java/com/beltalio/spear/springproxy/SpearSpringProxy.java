package com.beltalio.spear.springproxy;

import com.beltalio.spear.dao.api.DatabaseService;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * Context to provide access to various classes from non-managed contexts
 *
 */
@Service
public class SpearSpringProxy implements ApplicationContextAware {
    /**
     * Static so unmanaged code can reach beans. It is null until Spring calls
     * setApplicationContext, so every getter fails before then.
     */
    private static ApplicationContext _applicationContext;

    public static ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    public static Object getBean(String beanName) {
        return _applicationContext.getBean(beanName);
    }

    public static String[] getBeanDefinitionNames() {
        return _applicationContext.getBeanDefinitionNames();
    }

    /**
     * Spring throws unless exactly one bean matches the type.
     */
    public static <T> T getBean (Class <T> clazz) {
        return _applicationContext.getBean(clazz);
    }

    public static DatabaseService getDBS() {
        return  getBean(DatabaseService.class);
    }

    /**
     * Called by Spring when it creates this bean. A later context replaces the earlier one.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        _applicationContext = applicationContext;
    }
}
