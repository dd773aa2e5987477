/*
 * JPA static metamodel for Settings. It gives typed handles for the SMTP fields, emailAddress and
 * installationTrialEnd, which Criteria queries use; the provider assigns them.
 */
package com.beltalio.spear.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Settings.class)
public abstract class Settings_ extends BaseEntity_ {
    public static volatile SingularAttribute<Settings, Date> installationTrialEnd;
    public static volatile SingularAttribute<Settings, String> smtpUserName;
    public static volatile SingularAttribute<Settings, String> smtpPassword;
    public static volatile SingularAttribute<Settings, Integer> smtpServerPort;
    public static volatile SingularAttribute<Settings, String> emailAddress;
    public static volatile SingularAttribute<Settings, String> smtpServerName;
}
