/** Game keeps one shared instance; no member of it is used. */
public class Utility {
}
