/**
 * Mutable pair of int coordinates, used for screen pixels and fixed-point values alike.
 */
final class Point {
    int x;
    int y;
}
