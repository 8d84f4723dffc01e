/*
 * Entry point with an empty main; running it does nothing.
 */
package knn;

public class SelectPosgresql {
	 public static void main(String[] args) {
	 }
}
