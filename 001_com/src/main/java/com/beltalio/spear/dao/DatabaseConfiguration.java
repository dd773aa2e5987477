package com.beltalio.spear.dao;

import com.beltalio.spear.dao.listener.EntityEventListener;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.dialect.PostgreSQL94Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * PostgreSQL data source, JPA (Hibernate) over the entities of domain.entity, the Spring Data
 * repositories and the beans of this package (DatabaseService, DatabaseCleaner, EntityEventListener).
 * The schema is created and updated by Hibernate.
 */
@Configuration
@ComponentScan
@EnableJpaRepositories("com.beltalio.spear.dao.repository")
@PropertySource("classpath:application.properties")
public class DatabaseConfiguration {

    @Value("${database.url}")
    private String url;

    @Value("${database.username}")
    private String username;

    @Value("${database.password}")
    private String password;

    /**
     * Resolves the ${...} placeholders of @Value from application.properties; a missing key fails
     * the start.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    /**
     * A connection pool: packet listeners query the database for every packet.
     */
    @Bean(destroyMethod = "close")
    public DataSource dataSource() {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        return dataSource;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        vendorAdapter.setDatabasePlatform(PostgreSQL94Dialect.class.getName());

        Properties properties = new Properties();
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        // Lazy collections are read on detached entities (REST resources, caches), each such read
        // opening its own short session.
        properties.setProperty("hibernate.enable_lazy_load_no_trans", "true");
        // The PostgreSQL driver has no createClob; Hibernate must not probe it at start.
        properties.setProperty("hibernate.jdbc.lob.non_contextual_creation", "true");

        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setJpaVendorAdapter(vendorAdapter);
        // The attribute converters (IpAddress, MacAddress, DataPathId) are found by the same scan.
        factory.setPackagesToScan("com.beltalio.spear.domain.entity", "com.beltalio.spear.dao.attributeconverter");
        factory.setJpaProperties(properties);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    /**
     * Hibernate's event listener registry, with EntityEventListener appended for post insert,
     * update and delete.
     */
    @Bean
    public EventListenerRegistry eventListenerRegistry(EntityManagerFactory entityManagerFactory,
                                                       EntityEventListener entityEventListener) {
        EventListenerRegistry registry = entityManagerFactory.unwrap(SessionFactoryImplementor.class)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        registry.appendListeners(EventType.POST_INSERT, entityEventListener);
        registry.appendListeners(EventType.POST_UPDATE, entityEventListener);
        registry.appendListeners(EventType.POST_DELETE, entityEventListener);
        return registry;
    }
}
