package com.beltalio.spear.activator.config;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class SpearExecutorsConfiguration {
    
    /**
     * shutdown runs when the context closes; the 20 scheduled-pool threads are kept until then.
     */
    @Bean(destroyMethod = "shutdown")
    public Executor taskScheduler() {
        return Executors.newScheduledThreadPool(20);
    }

    /**
     * ARP, DNS and DHCP listeners each get their own named pool, so a backlog in one does not
     * delay the others.
     */
    @Bean(name="threadPoolTaskExecutorForArpPacketListener")
    public Executor getAsyncExecutorforArpPacketListener() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(10);
        executor.initialize();
        return executor;
    }

    @Bean(name="threadPoolTaskExecutorForDnsPacketListener")
    public Executor getAsyncExecutorforDnsPacketListener() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(10);
        executor.initialize();
        return executor;
    }

    @Bean(name="threadPoolTaskExecutorForDhcpPacketListener")
    public Executor getAsyncExecutorforDhcpPacketListener() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(10);
        executor.initialize();
        return executor;
    }
}
