/*
 * Exposes every handler inherited unchanged from IndexController under the /space.do mapping.
 */
package com.alnerex.fileCenter.web;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/space.do")
public class SpaceController extends IndexController {
}
