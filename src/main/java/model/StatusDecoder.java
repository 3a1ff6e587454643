package model;

/** Home constructs one for each status answer; it holds nothing yet. */
public class StatusDecoder {
}
