// Stand-in for the Douyin open SDK: a request from the Douyin app.
package model;

public class DouYinRequest {
}
