package com.beltalio.spear.activator.config;

import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Configuration for Spring scheduling
 */
@Configuration
public class SpearSchedulingConfigurerConfiguration implements SchedulingConfigurer, DisposableBean {

    private ThreadPoolTaskScheduler scheduler;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        LogHelper.log(LogHelper.LogCode.SCC01, "Configuring Spring scheduling");
        // Not a bean, so initialize() is called here; it replaces any taskScheduler bean for
        // @Scheduled tasks.
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // Running tasks finish rather than being interrupted at shutdown.
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        taskScheduler.setPoolSize(30);
        taskScheduler.initialize();
        scheduler = taskScheduler;
        taskRegistrar.setTaskScheduler(taskScheduler);
    }

    @Override
    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
