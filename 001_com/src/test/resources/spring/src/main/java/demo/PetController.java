/*
 * Spring sample: GET /pets/{id} and POST /pets/, both returning Pet.
 */
package demo;

import org.springframework.web.bind.annotation.*;

@RestController
@RequestMapping("/pets")
public class PetController {

    @GetMapping("/{id}")
    public Pet getPet(@PathVariable("id") long id) {
        return new Pet();
    }

    @PostMapping("/")
    public Pet addPet(@RequestBody Pet pet) {
        return pet;
    }
}
