/*
 * Boot's default scan covers only this package and the ones below it; widening component and
 * entity scanning to net.dranerex.comp picks up the library modules' beans and entities as well.
 */
package net.dranerex.comp.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;

/**
 * Host of the security library: scans its configuration, DAO, service and entity.
 */
@SpringBootApplication(scanBasePackages = "net.dranerex.comp")
@EntityScan("net.dranerex.comp")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
