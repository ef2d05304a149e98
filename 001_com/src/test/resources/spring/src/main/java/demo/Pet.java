/*
 * Sample model; its two fields become the Pet schema's properties.
 */
package demo;

public class Pet {
    private String name;
    private int age;
}
